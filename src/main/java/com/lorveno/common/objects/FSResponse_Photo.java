/*
 * Wraps a response whose result object carries one photo, on top of the base response's error and
 * metadata. getJsonAttribute is the per-key hook: the base class claims its keys first, and only
 * "result" is parsed here. Writing and reading a parcel add the photo after the base fields, in
 * matching order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Photo extends FSResponse implements Parcelable
{

    /**
     * Returns true when the key was consumed, by the base class or here, and false for any other
     * key. Inside result, keys other than photo are skipped whole, and a repeated photo key keeps
     * the last photo.
     */
    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        if (!super.getJsonAttribute(reader, name))
        {
            if (name.equals("result"))
            {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (reader.nextName().equals("photo")) {
                        mPhoto = new FSObject_Photo(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            else return false;
        }
        return true;
    }

    public FSResponse_Photo(JsonReader reader) throws IOException
    {
        super(reader);
    }

    protected FSObject_Photo mPhoto;

    public FSResponse_Photo()
    {
        mPhoto = new FSObject_Photo();
    }

    public FSResponse_Photo(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Photo photo)
    {
        mError = error;
        mMetadata = metadata;
        mPhoto = photo;
    }

    /**
     * The copy shares the same FSObject_Photo instance with object rather than holding a
     * duplicate.
     */
    public FSResponse_Photo(FSResponse_Photo object)
    {
        super(object);
        mPhoto = object.getPhoto();
    }

    public FSResponse_Photo(Parcel in)
    {
        readFromParcel(in);
    }

    public FSObject_Photo getPhoto() { return mPhoto; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeParcelable(getPhoto(), flags);
    }

    public static final Parcelable.Creator<FSResponse_Photo> CREATOR = new Parcelable.Creator<FSResponse_Photo>()
    {
        public FSResponse_Photo createFromParcel(Parcel in)
        {
            return new FSResponse_Photo(in);
        }
        public FSResponse_Photo[] newArray(int size)
        {
            return new FSResponse_Photo[size];
        }
    };

    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        mPhoto = in.readParcelable(FSObject_Photo.class.getClassLoader());
    }

}
