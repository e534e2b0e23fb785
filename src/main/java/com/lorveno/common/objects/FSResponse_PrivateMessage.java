/*
 * Wraps a response whose result object holds a single private message, beside the base error and
 * metadata. getJsonAttribute lets the base class claim each key first and parses "result" itself.
 * Writing and reading a parcel handle the base fields first and then the message, in matching
 * order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_PrivateMessage extends FSResponse implements Parcelable
{

    /**
     * Returns true when the key is consumed by the base class or here, and false otherwise. Inside
     * result, keys other than private_message are skipped whole, and a repeated private_message
     * keeps the last message.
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
                    if (reader.nextName().equals("private_message")) {
                        mPrivateMessage = new FSObject_PrivateMessage(reader);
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

    public FSResponse_PrivateMessage(JsonReader reader) throws IOException
    {
        super(reader);
    }

    protected FSObject_PrivateMessage mPrivateMessage;

    /**
     * Starts with an empty message object, so getPrivateMessage returns non-null until a parse or
     * a parcel read replaces it.
     */
    public FSResponse_PrivateMessage()
    {
        mPrivateMessage = new FSObject_PrivateMessage();
    }

    public FSResponse_PrivateMessage(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_PrivateMessage privateMessage)
    {
        mError = error;
        mMetadata = metadata;
        mPrivateMessage = privateMessage;
    }

    /**
     * Shares the message instance with object.
     */
    public FSResponse_PrivateMessage(FSResponse_PrivateMessage object)
    {
        super(object);
        mPrivateMessage = object.getPrivateMessage();
    }

    public FSResponse_PrivateMessage(Parcel in)
    {
        readFromParcel(in);
    }

    public FSObject_PrivateMessage getPrivateMessage() { return mPrivateMessage; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        // writeParcelable records the class name before the message's fields, which is why
        // readFromParcel passes a loader that can find FSObject_PrivateMessage.
        out.writeParcelable(getPrivateMessage(), flags);
    }

    public static final Parcelable.Creator<FSResponse_PrivateMessage> CREATOR = new Parcelable.Creator<FSResponse_PrivateMessage>()
    {
        public FSResponse_PrivateMessage createFromParcel(Parcel in)
        {
            return new FSResponse_PrivateMessage(in);
        }
        public FSResponse_PrivateMessage[] newArray(int size)
        {
            return new FSResponse_PrivateMessage[size];
        }
    };

    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        mPrivateMessage = in.readParcelable(FSObject_PrivateMessage.class.getClassLoader());
    }

}
