/*
 * Holds a photo: an id, the time it was taken and its image. Unlike the other objects it parses
 * JSON in its own constructor instead of the base attribute callback, and it accepts the fields
 * either at the top level or inside a "photo" wrapper. Writing, copying and parcelling cover the
 * id through the base class plus the date and image.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class FSObject_Photo extends FSObject implements Parcelable {
    
    protected Date                      mTakenAt;
    protected FSObject_Image            mImage;
    
    /**
     * For {"photo": {"id": 5, "taken_at": "..."}} the outer object is opened, "photo" opens the
     * inner one, and the same loop then reads id 5 and the date from the inner object, because
     * hasNext now refers to that object.
     */
    public FSObject_Photo(JsonReader jsonReader) throws IOException {
        // The attributes may arrive directly or wrapped in a "photo" object
        boolean didHaveNestedObject = false;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("id")) {
                mId = intFromReader(jsonReader);
            } else if (name.equals("taken_at")) {
                mTakenAt = dateFromString(stringFromReader(jsonReader));
            } else if (name.equals("image")) {
                mImage = new FSObject_Image(jsonReader);
            } else if (name.equals("photo")) {
                // Remembers that two objects are open, so that both get closed after the loop.
                didHaveNestedObject = true;
                jsonReader.beginObject();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        // The first endObject closes the inner object; this one closes the outer wrapper, leaving
        // the reader just past the whole value.
        if (didHaveNestedObject) jsonReader.endObject();
    }
    
    @Override
    public void writeJsonAttributes(JsonWriter jsonWriter) throws IOException {
        // The date is always written, while the image key is written only when an image exists.
        super.writeJsonAttributes(jsonWriter);
        jsonWriter.name("taken_at").value(stringFromDate(mTakenAt));
        if (mImage != null) {
            jsonWriter.name("image");
            mImage.writeMessage(jsonWriter);
        }
    }
    
    // ----------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------
    public FSObject_Photo() {
        mTakenAt = null;
        // A blank image rather than null means getImage() on a default photo never returns null.
        mImage = new FSObject_Image();
    }
    
    public FSObject_Photo(int id, Date takenAt, FSObject_Image image) {
        mId = id;
        mTakenAt = takenAt;
        mImage = image;
    }
    
    // ----------------------------------------------------------------------------------------
    // Copy Object
    // ----------------------------------------------------------------------------------------
    public FSObject_Photo(FSObject_Photo object) {
        // Shallow copy: the Date and the image are the same instances as in the source.
        super(object);
        mTakenAt = object.getTakenAt();
        mImage = object.getImage();
    }
    
    // ----------------------------------------------------------------------------------------
    // Parcelable Interface and Related Methods
    // ----------------------------------------------------------------------------------------
    public static final Parcelable.Creator<FSObject_Photo> CREATOR
            = new Parcelable.Creator<FSObject_Photo>() {
        public FSObject_Photo createFromParcel(Parcel in) {
            return new FSObject_Photo(in);
        }
        
        public FSObject_Photo[] newArray(int size) {
            return new FSObject_Photo[size];
        }
    };
    
    public FSObject_Photo(Parcel in) {
        readFromParcel(in);
    }
    
    public int describeContents() {
        return 0;
    }

    public Date getTakenAt() {
        return mTakenAt;
    }

    public FSObject_Image getImage() {
        return mImage;
    }

    /**
     * Base fields come first, then the date and the image; readFromParcel must read them in the
     * same order.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        
        out.writeSerializable(getTakenAt());
        out.writeParcelable(getImage(), flags);
    }
    
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        
        mTakenAt = (Date)in.readSerializable();
        mImage = in.readParcelable(FSObject_User.class.getClassLoader());
    }
}
