/*
 * A region made of just an id and a name. It reads and writes the name as the JSON key "name" and
 * leaves all Parcel handling to the superclass, since it adds no fields of its own.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Region extends FSObject_Name implements Parcelable
{
    public static final Parcelable.Creator<FSObject_Region> CREATOR = new Parcelable.Creator<FSObject_Region>()
    {
        public FSObject_Region createFromParcel(Parcel in)
        {
            return new FSObject_Region(in);
        }

        public FSObject_Region[] newArray(int size)
        {
            return new FSObject_Region[size];
        }
    };

    /**
     * Leaves every field to whatever the superclass's default constructor sets.
     */
    public FSObject_Region()
    {

    }

    public FSObject_Region(JsonReader reader) throws IOException
    {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        // Only if the superclass does not claim "name" does this class read it into mName. Any
        // other key returns false.
        if(!super.getJsonAttribute(reader, name))
        {
            if(name.equals("name"))
            {
                mName = stringFromReader(reader);
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeJsonAttributes(JsonWriter writer) throws IOException
    {
        super.writeJsonAttributes(writer);
        writer.name("name").value(mName);
    }

    public FSObject_Region(int id, String name)
    {
        mId = id;
        mName = name;
    }

    /**
     * The copy is delegated entirely to the superclass because this class holds no extra state.
     */
    public FSObject_Region(FSObject_Region object)
    {
        super(object);
    }

    /**
     * readFromParcel is not overridden here, so the inherited version reads the Parcel.
     */
    public FSObject_Region(Parcel in)
    {
        readFromParcel(in);
    }
}
