/*
 * Wraps a response whose result is an array of Play Store product entries, kept in array order
 * alongside the base error and metadata. getJsonAttribute lets the base class claim keys first and
 * builds the list from "result" itself. The Parcel methods append the list after the base fields.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_PlayStoreProductArray extends FSResponse implements Parcelable
{

    /**
     * Returns true for keys handled by the base class or for result, and false otherwise.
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
                    // Each array gets a fresh list, so parsing replaces earlier contents, and an
                    // empty array yields an empty list rather than null.
                    mPlayStoreProducts = new ArrayList<FSObject_PlayStoreProduct>();

                    while (reader.hasNext())
                    {
                        // Each element must be an object whose single key is play_store_product.
                        // Only its first name is read and its value parsed, and then endObject
                        // expects the closing brace.
                        reader.beginObject();
                        String tmp = reader.nextName();
                        FSObject_PlayStoreProduct item = null;
                        if (tmp.equals("play_store_product")) {
                            item = new FSObject_PlayStoreProduct(reader);
                        }
                        reader.endObject();
                        mPlayStoreProducts.add(item);
                    }

                    reader.endArray();
                }
            }
            else return false;
        }
        return true;
    }

    public FSResponse_PlayStoreProductArray(JsonReader reader) throws IOException
    {
        super(reader);
    }

    protected ArrayList<FSObject_PlayStoreProduct> mPlayStoreProducts;

    public FSResponse_PlayStoreProductArray()
    {
        mPlayStoreProducts = new ArrayList<FSObject_PlayStoreProduct>();
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show through
     * getPlayStoreProducts.
     */
    public FSResponse_PlayStoreProductArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_PlayStoreProduct> comments)
    {
        mError = error;
        mMetadata = metadata;
        mPlayStoreProducts = comments;
    }

    /**
     * Shares the list instance with object.
     */
    public FSResponse_PlayStoreProductArray(FSResponse_PlayStoreProductArray object)
    {
        super(object);
        mPlayStoreProducts = object.getPlayStoreProducts();
    }

    public FSResponse_PlayStoreProductArray(Parcel in)
    {
        readFromParcel(in);
    }

    public ArrayList<FSObject_PlayStoreProduct> getPlayStoreProducts() { return mPlayStoreProducts; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        // Flattens the list to an Object array. readFromParcel gets it back as an ArrayList and
        // uses the product class's loader to recreate each element.
        out.writeArray(getPlayStoreProducts().toArray());
    }

    public static final Parcelable.Creator<FSResponse_PlayStoreProductArray> CREATOR = new Parcelable.Creator<FSResponse_PlayStoreProductArray>()
    {
        public FSResponse_PlayStoreProductArray createFromParcel(Parcel in)
        {
            return new FSResponse_PlayStoreProductArray(in);
        }
        public FSResponse_PlayStoreProductArray[] newArray(int size)
        {
            return new FSResponse_PlayStoreProductArray[size];
        }
    };

    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        mPlayStoreProducts = in.readArrayList(FSObject_PlayStoreProduct.class.getClassLoader());
    }


}
