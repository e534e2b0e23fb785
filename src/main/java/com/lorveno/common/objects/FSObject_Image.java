/*
 * Holds the web addresses of an image: the main url plus optional "thumb" and "stamp" variants. In
 * JSON each variant is a nested object with a single "url" key, unwrapped into a plain string on
 * read and wrapped again on write only when present. Copying and parcelling handle just these
 * three strings.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Image extends FSObject implements Parcelable {
    
    protected String                    mUrl;
    protected String                    mThumb;
    protected String                    mStamp;
    
    public FSObject_Image(JsonReader jsonReader) throws IOException {
        super(jsonReader);
    }
    
    @Override
    public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
        // Names not handled by the base class are matched here; an unknown name returns false.
        if (!super.getJsonAttribute(jsonReader, name)) {
            if (name.equals("url")) {
                mUrl = stringFromReader(jsonReader);
            } else if (name.equals("thumb")) {
                // A thumbnail arrives as {"url": "..."}; only its first key is checked before the
                // wrapper is closed.
                jsonReader.beginObject();
                if (jsonReader.nextName().equals("url")) {
                    mThumb = stringFromReader(jsonReader);
                }
                jsonReader.endObject();
            } else if (name.equals("stamp")) {
                // The stamp uses the same one-key wrapper as the thumbnail.
                jsonReader.beginObject();
                if (jsonReader.nextName().equals("url")) {
                    mStamp = stringFromReader(jsonReader);
                }
                jsonReader.endObject();
            } else {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void writeJsonAttributes(JsonWriter jsonWriter) throws IOException {
        super.writeJsonAttributes(jsonWriter);
        // The main url is always written, while the two variants below are written only when
        // non-null, so an image parsed without them writes without them.
        jsonWriter.name("url").value(mUrl);

        if (mThumb != null) {
            jsonWriter.name("thumb");
            jsonWriter.beginObject();
            jsonWriter.name("url").value(mThumb);
            jsonWriter.endObject();
        }
        
        if (mStamp != null) {
            jsonWriter.name("stamp");
            jsonWriter.beginObject();
            jsonWriter.name("url").value(mStamp);
            jsonWriter.endObject();
        }
    }
    
    // ----------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------
    
    public FSObject_Image() {
        mUrl = null;
        mThumb = null;
        mStamp = null;
    }
    
    /**
     * The base id field is not set by this constructor.
     */
    public FSObject_Image(String url, String thumb, String stamp) {
        mUrl = url;
        mThumb = thumb;
        mStamp = stamp;
    }
    
    // ----------------------------------------------------------------------------------------
    // Copy Object
    // ----------------------------------------------------------------------------------------
    public FSObject_Image(FSObject_Image object) {
        // Copies the three strings; the base copy constructor is not called, so fields held by the
        // base class are not copied.
        mUrl = object.getUrl();
        mThumb = object.getThumb();
        mStamp = object.getStamp();
    }
    
    // ----------------------------------------------------------------------------------------
    // Parcelable Interface and Related Methods
    // ----------------------------------------------------------------------------------------
    public static final Parcelable.Creator<FSObject_Image> CREATOR
            = new Parcelable.Creator<FSObject_Image>() {
        public FSObject_Image createFromParcel(Parcel in) {
            return new FSObject_Image(in);
        }
        
        public FSObject_Image[] newArray(int size) {
            return new FSObject_Image[size];
        }
    };
    
    public FSObject_Image(Parcel in) {
        readFromParcel(in);
    }
    
    public int describeContents() {
        return 0;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getThumb() {
        return mThumb;
    }

    public String getStamp() {
        return mStamp;
    }

    /**
     * The parcel holds only the three strings in url, thumb, stamp order, and readFromParcel reads
     * them back in that same order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getUrl());
        out.writeString(getThumb());
        out.writeString(getStamp());
    }
    
    public void readFromParcel(Parcel in) {
        mUrl = in.readString();
        mThumb = in.readString();
        mStamp = in.readString();
    }
}
