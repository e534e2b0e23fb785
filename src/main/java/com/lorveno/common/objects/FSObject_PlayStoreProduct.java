/*
 * Holds one purchasable store product: its store id, title, description, price text, expiry length
 * in days and a subscription flag. It converts that product to and from JSON and Android Parcels.
 * For JSON, getJsonAttribute fills the fields one key at a time and writeJsonAttributes emits the
 * same keys. For Parcels, writeToParcel and readFromParcel use one fixed field order. In every
 * direction the superclass handles its own data before this class touches its fields.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_PlayStoreProduct extends FSObject_Name implements Parcelable
{
    /**
     * Android uses this to rebuild products from a Parcel. createFromParcel goes through the
     * Parcel constructor, which reads the fields back in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<FSObject_PlayStoreProduct> CREATOR = new Parcelable.Creator<FSObject_PlayStoreProduct>()
    {
        public FSObject_PlayStoreProduct createFromParcel(Parcel in)
        {
            return new FSObject_PlayStoreProduct(in);
        }

        public FSObject_PlayStoreProduct[] newArray(int size)
        {
            return new FSObject_PlayStoreProduct[size];
        }
    };

    protected String mPlayStoreId;
    protected String mDescription;
    /**
     * Kept as the text received; nothing here parses it into a number.
     */
    protected String mPrice;
    /**
     * Zero when the JSON has no expires_in_days key or the no-argument constructor is used.
     */
    protected int mExpiresInDays;
    protected boolean mSubscription;

    public FSObject_PlayStoreProduct()
    {
        mName = null;
        mPlayStoreId = null;
        mDescription = null;
        mPrice = null;
        mExpiresInDays = 0;
        mSubscription = false;
    }

    /**
     * The first argument is stored as the store id, and the name is stored in the inherited mName.
     */
    public FSObject_PlayStoreProduct(String itunesId, String name, String description, String price, int expiresInDays, boolean subscription)
    {
        mName = name;
        mPlayStoreId = itunesId;
        mDescription = description;
        mPrice = price;
        mExpiresInDays = expiresInDays;
        mSubscription = subscription;
    }

    public FSObject_PlayStoreProduct(JsonReader reader) throws IOException
    {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        // The superclass gets the first chance at each key. When it consumes the value, this
        // method returns true without checking its own keys. Returning false means no class read
        // the value, so the reader is still positioned on it.
        if(!super.getJsonAttribute(reader, name))
        {
            // The JSON key "title", not "name", fills mName for this type.
            if(name.equals("title"))
            {
                mName = stringFromReader(reader);
            }
            else if(name.equals("play_store_product_id"))
            {
                mPlayStoreId = stringFromReader(reader);
            }
            else if(name.equals("description"))
            {
                mDescription = stringFromReader(reader);
            }
            else if(name.equals("price"))
            {
                mPrice = stringFromReader(reader);
            }
            else if(name.equals("expires_in_days"))
            {
                mExpiresInDays = intFromReader(reader);
            }
            else if(name.equals("subscription"))
            {
                mSubscription = booleanFromReader(reader);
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
        // mName goes out under "title" to mirror the read side, so a write followed by a read
        // restores it.
        writer.name("title").value(mName);
        writer.name("play_store_product_id").value(mPlayStoreId);
        writer.name("description").value(mDescription);
        writer.name("price").value(mPrice);
        writer.name("expires_in_days").value(mExpiresInDays);
        writer.name("subscription").value(mSubscription);
    }

    /**
     * Strings are immutable, so sharing them with the source object is harmless. mName is assigned
     * again after the superclass copy.
     */
    public FSObject_PlayStoreProduct(FSObject_PlayStoreProduct object)
    {
        super(object);
        mName = object.getName();
        mPlayStoreId = object.getPlayStoreId();
        mDescription = object.getDescription();
        mPrice = object.getPrice();
        mExpiresInDays = object.getExpiresInDays();
        mSubscription = object.getSubscription();
    }

    public FSObject_PlayStoreProduct(Parcel in)
    {
        readFromParcel(in);
    }

    public String getPlayStoreId()
    {
        return mPlayStoreId;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public int getExpiresInDays()
    {
        return mExpiresInDays;
    }

    public boolean getSubscription()
    {
        return mSubscription;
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
        // Order is name, description, store id, price, days, flag. readFromParcel must read in
        // exactly this order, and swapping two string entries would silently swap their values
        // because both have the same type.
        out.writeString(getName());
        out.writeString(getDescription());
        out.writeString(getPlayStoreId());
        out.writeString(getPrice());
        out.writeInt(getExpiresInDays());
        // The boolean travels as an int. On the read side only the value 1 becomes true.
        out.writeInt(getSubscription() ? 1 : 0);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        mName = in.readString();
        mDescription = in.readString();
        mPlayStoreId = in.readString();
        mPrice = in.readString();
        mExpiresInDays = in.readInt();
        mSubscription = in.readInt() == 1 ? true : false;
    }
}
