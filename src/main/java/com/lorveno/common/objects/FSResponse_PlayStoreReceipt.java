/*
 * Wraps a response whose result object holds a Play Store receipt, next to the base error and
 * metadata. getJsonAttribute gives the base class first claim on each key and parses "result"
 * itself. The Parcel methods append the receipt after the base fields, in the same order on write
 * and read.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_PlayStoreReceipt extends FSResponse implements Parcelable
{
    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        // Returns true once the key is consumed by the base class or here, and false for any other
        // key.
        if (!super.getJsonAttribute(reader, name))
        {
            if (name.equals("result"))
            {
                reader.beginObject();
                // An IOException thrown while reading the keys inside result is caught with no
                // action. The method then goes on to endObject and does not pass that error to the
                // caller, but an IOException from endObject itself still propagates.
                try
                {
                    while (reader.hasNext())
                    {
                        String tmp = reader.nextName();
                        // A repeated play_store_receipt key replaces the receipt parsed earlier.
                        if (tmp.equals("play_store_receipt")) {
                            mPlayStoreReceipt = new FSObject_PlayStoreReceipt(reader);
                        }
                    }
                }
                catch (IOException ex)
                {
                }
                reader.endObject();

            }
            else return false;
        }
        return true;
    }

    public FSResponse_PlayStoreReceipt(JsonReader reader) throws IOException
    {
        super(reader);
    }

    protected FSObject_PlayStoreReceipt mPlayStoreReceipt;

    /**
     * Starts with an empty receipt object rather than null.
     */
    public FSResponse_PlayStoreReceipt()
    {
        mPlayStoreReceipt = new FSObject_PlayStoreReceipt();
    }

    public FSResponse_PlayStoreReceipt(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_PlayStoreReceipt feedback)
    {
        mError = error;
        mMetadata = metadata;
        mPlayStoreReceipt = feedback;
    }

    /**
     * Shares the receipt instance with object.
     */
    public FSResponse_PlayStoreReceipt(FSResponse_PlayStoreReceipt object)
    {
        super(object);
        mPlayStoreReceipt = object.getPlayStoreReceipt();
    }

    public FSResponse_PlayStoreReceipt(Parcel in)
    {
        readFromParcel(in);
    }

    public FSObject_PlayStoreReceipt getPlayStoreReceipt() { return mPlayStoreReceipt; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        // writeParcelable records the class name ahead of the receipt's fields, so readFromParcel
        // needs a class loader that can find FSObject_PlayStoreReceipt.
        out.writeParcelable(getPlayStoreReceipt(), flags);
    }

    public static final Parcelable.Creator<FSResponse_PlayStoreReceipt> CREATOR = new Parcelable.Creator<FSResponse_PlayStoreReceipt>()
    {
        public FSResponse_PlayStoreReceipt createFromParcel(Parcel in)
        {
            return new FSResponse_PlayStoreReceipt(in);
        }
        public FSResponse_PlayStoreReceipt[] newArray(int size)
        {
            return new FSResponse_PlayStoreReceipt[size];
        }
    };

    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        mPlayStoreReceipt = in.readParcelable(FSObject_PlayStoreReceipt.class.getClassLoader());
    }

}
