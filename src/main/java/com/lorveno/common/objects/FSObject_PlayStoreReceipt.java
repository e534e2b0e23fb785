/*
 * Records a store purchase receipt by its product id and whether it was verified, with the id held
 * in the inherited mId. It converts receipts to and from JSON and Parcels in the same way as the
 * other FSObject types: the superclass first, then this class's two fields.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_PlayStoreReceipt extends FSObject implements Parcelable
{
    public static final Parcelable.Creator<FSObject_PlayStoreReceipt> CREATOR = new Parcelable.Creator<FSObject_PlayStoreReceipt>()
    {
        public FSObject_PlayStoreReceipt createFromParcel(Parcel in)
        {
            return new FSObject_PlayStoreReceipt(in);
        }

        public FSObject_PlayStoreReceipt[] newArray(int size)
        {
            return new FSObject_PlayStoreReceipt[size];
        }
    };

    protected String mPlayStoreId;
    protected boolean mVerified;

    public FSObject_PlayStoreReceipt()
    {
        mPlayStoreId = null;
        mVerified = false;
    }

    /**
     * The id goes into the inherited mId field, not a field of this class.
     */
    public FSObject_PlayStoreReceipt(int id, String playStoreId, boolean verified)
    {
        mId = id;
        mPlayStoreId = playStoreId;
        mVerified = verified;
    }

    public FSObject_PlayStoreReceipt(JsonReader reader) throws IOException
    {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        // Each key is offered to the superclass first. Only play_store_product_id and verified are
        // read here, and any other key returns false with its value unread.
        if(!super.getJsonAttribute(reader, name))
        {
            if(name.equals("play_store_product_id"))
            {
                mPlayStoreId = stringFromReader(reader);
            }
            else if(name.equals("verified"))
            {
                mVerified = booleanFromReader(reader);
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
        writer.name("play_store_product_id").value(mPlayStoreId);
        writer.name("Verified").value(mVerified);
    }

    public FSObject_PlayStoreReceipt(FSObject_PlayStoreReceipt object)
    {
        super(object);
        mPlayStoreId = object.getPlayStoreId();
        mVerified = object.getVerified();
    }

    public FSObject_PlayStoreReceipt(Parcel in)
    {
        readFromParcel(in);
    }

    public String getPlayStoreId()
    {
        return mPlayStoreId;
    }

    public boolean getVerified()
    {
        return mVerified;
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
        // The flag is written as an int before the product id. readFromParcel reads them in this
        // same order right after the superclass data.
        out.writeInt(getVerified() ? 1 : 0);
        out.writeString(getPlayStoreId());
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // Only 1 becomes true; any other stored int reads as false.
        mVerified = in.readInt() == 1 ? true : false;
        mPlayStoreId = in.readString();
    }
}
