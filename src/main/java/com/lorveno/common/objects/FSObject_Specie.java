/*
 * A named species entry with an id, a name and a count. It overrides no JSON or Parcel methods, so
 * its superclass does all of that work.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSObject_Specie extends FSObject_Name implements Parcelable
{
    public static final Parcelable.Creator<FSObject_Specie> CREATOR = new Parcelable.Creator<FSObject_Specie>()
    {
        public FSObject_Specie createFromParcel(Parcel in)
        {
            return new FSObject_Specie(in);
        }

        public  FSObject_Specie[] newArray(int size)
        {
            return new FSObject_Specie[size];
        }
    };

    public FSObject_Specie()
    {
    }

    public FSObject_Specie(JsonReader reader) throws IOException
    {
        super(reader);
    }

    public FSObject_Specie(int id, String name, int count)
    {
        mId = id;
        mName = name;
        // The count is stored in the inherited mBlertCount field.
        mBlertCount = count;
    }

    /**
     * The argument is passed straight to the superclass copy constructor, and nothing extra is
     * copied here.
     */
    public FSObject_Specie(FSObject_Waterbody object)
    {
        super(object);
    }

    public FSObject_Specie(Parcel in)
    {
        readFromParcel(in);
    }
}
