/*
 * A sponsor that adds description and link text to the name and id from its superclass. It reads
 * and writes those two values as the JSON keys "description" and "url". In Parcels it appends them
 * after the superclass data. Reading and writing both let the superclass go first, so that data
 * always comes before these two strings.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Sponsor extends FSObject_Name implements Parcelable
{
    public static final Parcelable.Creator<FSObject_Sponsor> CREATOR = new Parcelable.Creator<FSObject_Sponsor>()
    {
        public FSObject_Sponsor createFromParcel(Parcel in)
        {
            return new FSObject_Sponsor(in);
        }

        public  FSObject_Sponsor[] newArray(int size)
        {
            return new FSObject_Sponsor[size];
        }
    };

    protected String mDescription;
    protected String mUrl;

    public FSObject_Sponsor()
    {
        mDescription = null;
        mUrl = null;
    }

    /**
     * Sets the id, description and url only; the name is not assigned here.
     */
    public FSObject_Sponsor(int id, String description, String url)
    {
        mId = id;
        mDescription = description;
        mUrl = url;
    }

    public FSObject_Sponsor(JsonReader reader) throws IOException
    {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        // Keys the superclass does not consume are checked against description and url. Anything
        // else returns false with its value unread.
        if(!super.getJsonAttribute(reader, name))
        {
            if(name.equals("description"))
            {
                mDescription = stringFromReader(reader);
            }
            else if(name.equals("url"))
            {
                mUrl = stringFromReader(reader);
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
        writer.name("description").value(mDescription);
        writer.name("url").value(mUrl);
    }

    /**
     * Both strings are taken through the getters after the superclass copy has run.
     */
    public FSObject_Sponsor(FSObject_Sponsor object)
    {
        super(object);
        mDescription = object.getDescription();
        mUrl = object.getUrl();
    }

    public FSObject_Sponsor(Parcel in)
    {
        readFromParcel(in);
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getUrl()
    {
        return mUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        // The description is written before the url, and readFromParcel reads them in that same
        // order after the superclass data.
        out.writeString(getDescription());
        out.writeString(getUrl());
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        mDescription = in.readString();
        mUrl = in.readString();
    }
}
