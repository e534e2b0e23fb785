/*
 * Wraps a response whose result is an array of regions, one list entry per array element, beside
 * the base error and metadata. getJsonAttribute defers to the base class first and parses "result"
 * itself. A non-array result is skipped and leaves the list unchanged. The Parcel methods put the
 * base fields first and the region list after them.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_RegionArray extends FSResponse implements Parcelable
{

    /**
     * Returns true for a key the base class handled or for result, and false for any other key.
     */
    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        if (!super.getJsonAttribute(reader, name))
        {
            if (name.equals("result"))
            {
                if (reader.peek() == JsonToken.BEGIN_ARRAY)
                {
                    reader.beginArray();
                    // A new list per array means an empty array yields an empty list, and any
                    // earlier regions are discarded.
                    mRegions = new ArrayList<FSObject_Region>();

                    while (reader.hasNext())
                    {
                        // Each element is expected to be an object with a "region" key wrapping the
                        // region; other keys are skipped.
                        reader.beginObject();
                        // Reset for every element. An element lacking a region key contributes
                        // null, keeping list positions aligned with array positions, and duplicate
                        // region keys keep the last region.
                        FSObject_Region item = null;
                        while (reader.hasNext())
                        {
                            if (reader.nextName().equals("region")) {
                                item = new FSObject_Region(reader);
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        mRegions.add(item);
                    }

                    reader.endArray();
                }
                else reader.skipValue();
            }
            else return false;
        }
        return true;
    }

    public FSResponse_RegionArray(JsonReader reader) throws IOException
    {
        super(reader);
    }

    protected ArrayList<FSObject_Region> mRegions;

    public FSResponse_RegionArray()
    {
        mRegions = new ArrayList<FSObject_Region>();
    }

    /**
     * Keeps the caller's list itself, so later changes to it are visible through getRegions.
     */
    public FSResponse_RegionArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Region> regions)
    {
        mError = error;
        mMetadata = metadata;
        mRegions = regions;
    }

    /**
     * Shares the region list instance with object.
     */
    public FSResponse_RegionArray(FSResponse_RegionArray object)
    {
        super(object);
        mRegions = object.getRegions();
    }

    public FSResponse_RegionArray(Parcel in)
    {
        readFromParcel(in);
    }

    public ArrayList<FSObject_Region> getRegions() { return mRegions; }

    public int describeContents() { return 0; }

    /**
     * A null list is written as a null array and reads back as null. Base fields precede the array,
     * matching readFromParcel.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeArray(getRegions() != null ? getRegions().toArray() : null);
    }

    public static final Parcelable.Creator<FSResponse_RegionArray> CREATOR = new Parcelable.Creator<FSResponse_RegionArray>()
    {
        public FSResponse_RegionArray createFromParcel(Parcel in)
        {
            return new FSResponse_RegionArray(in);
        }
        public FSResponse_RegionArray[] newArray(int size)
        {
            return new FSResponse_RegionArray[size];
        }
    };

    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // readArrayList returns a fresh ArrayList, and the FSObject_Region loader lets each
        // element be recreated as its own class.
        mRegions = in.readArrayList(FSObject_Region.class.getClassLoader());
    }
}
