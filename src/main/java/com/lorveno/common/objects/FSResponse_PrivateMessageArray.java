/*
 * Wraps a response whose result is an array of private messages, with one list entry per array
 * element, alongside the base error and metadata. getJsonAttribute lets the base class claim keys
 * first and builds the list from "result". A result that is not an array is skipped and leaves the
 * list as it was. The Parcel methods add the list after the base fields.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_PrivateMessageArray extends FSResponse implements Parcelable
{

    /**
     * Returns true when the key was consumed here or by the base class, and false for any other
     * key.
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
                    // Each array gets a new list, so an empty array gives an empty list and any
                    // earlier contents are dropped.
                    mPrivateMessages = new ArrayList<FSObject_PrivateMessage>();

                    while (reader.hasNext())
                    {
                        // Each element is expected to be an object with a "private_message" key
                        // wrapping the message; other keys are skipped.
                        reader.beginObject();
                        // Reset for each element. An element without a private_message key adds
                        // null, so list index i always matches array element i, and an element
                        // with several such keys keeps the last message.
                        FSObject_PrivateMessage item = null;
                        while (reader.hasNext())
                        {
                            if (reader.nextName().equals("private_message")) {
                                item = new FSObject_PrivateMessage(reader);
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        mPrivateMessages.add(item);
                    }

                    reader.endArray();
                }
                else reader.skipValue();
            }
            else return false;
        }
        return true;
    }

    public FSResponse_PrivateMessageArray(JsonReader reader) throws IOException
    {
        super(reader);
    }

    protected ArrayList<FSObject_PrivateMessage> mPrivateMessages;

    public FSResponse_PrivateMessageArray()
    {
        mPrivateMessages = new ArrayList<FSObject_PrivateMessage>();
    }

    /**
     * The list is stored by reference, not copied.
     */
    public FSResponse_PrivateMessageArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_PrivateMessage> privateMessages)
    {
        mError = error;
        mMetadata = metadata;
        mPrivateMessages = privateMessages;
    }

    /**
     * Shares the same list instance with object.
     */
    public FSResponse_PrivateMessageArray(FSResponse_PrivateMessageArray object)
    {
        super(object);
        mPrivateMessages = object.getPrivateMessages();
    }

    public FSResponse_PrivateMessageArray(Parcel in)
    {
        readFromParcel(in);
    }

    public ArrayList<FSObject_PrivateMessage> getPrivateMessages() { return mPrivateMessages; }

    public int describeContents() { return 0; }

    /**
     * A null list is written as a null array and reads back as null. Base fields come first in
     * the parcel.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeArray(getPrivateMessages() != null ? getPrivateMessages().toArray() : null);
    }

    public static final Parcelable.Creator<FSResponse_PrivateMessageArray> CREATOR = new Parcelable.Creator<FSResponse_PrivateMessageArray>()
    {
        public FSResponse_PrivateMessageArray createFromParcel(Parcel in)
        {
            return new FSResponse_PrivateMessageArray(in);
        }
        public FSResponse_PrivateMessageArray[] newArray(int size)
        {
            return new FSResponse_PrivateMessageArray[size];
        }
    };

    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // readArrayList builds a new ArrayList and uses the given loader to recreate each element
        // as FSObject_PrivateMessage.
        mPrivateMessages = in.readArrayList(FSObject_PrivateMessage.class.getClassLoader());
    }

}
