/*
 * Holds a conversation: its most recent private message and time, a key, a message count and the
 * users taking part. JSON parsing runs through the base class's attribute callback, where
 * "last_message" and every entry of "users" arrive wrapped in a one-key object that is unwrapped
 * on read and rebuilt on write. The same fields go through a Parcel in a fixed order shared by
 * writeToParcel and readFromParcel. getNonAuthedUser uses the auth controller singleton to find
 * the other participant.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.controllers.FSAuthController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class FSObject_Conversation extends FSObject implements Parcelable {
    
    protected FSObject_PrivateMessage       mLastMessage;
    protected Date                          mLastMessageAt;
    protected String                        mKey;
    protected int                           mMessageCount;
    /**
     * Null until a "users" array is parsed or supplied; once parsed it holds only the non-null
     * users, so its size can be smaller than the JSON array.
     */
    protected ArrayList<FSObject_User>      mUsers;

    // ----------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------
    public FSObject_Conversation() {
        mLastMessage = null;
        mLastMessageAt = null;
        mKey = null;
        mMessageCount = 0;        
        mUsers = null;
    }
    
    /**
     * The arguments are stored as given, so the caller's list and message objects stay shared with
     * this conversation.
     */
    public FSObject_Conversation(int id,
                                 FSObject_PrivateMessage lastMessage,
                                 Date lastMessageAt,
                                 String key,
                                 int messageCount,
                                 ArrayList<FSObject_User> users) {
        mId = id;
        mLastMessage = lastMessage;
        mLastMessageAt = lastMessageAt;
        mKey = key;
        mMessageCount = messageCount;
        mUsers = users;
    }
    
    public FSObject_Conversation(JsonReader jsonReader) throws IOException {
        super(jsonReader);
    }
    
    @Override
    public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
        // Names the base class does not recognise are checked here; returning false at the end
        // reports the name as unknown.
        if (!super.getJsonAttribute(jsonReader, name)) {
            if (name.equals("last_message")) {
                // The message is expected as {"private_message": {...}}: the wrapper is opened,
                // its first key checked, and the wrapper closed again.
                if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                    jsonReader.beginObject();
                    if (jsonReader.nextName().equals("private_message")) {
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.skipValue();
                        } else {
                            mLastMessage = new FSObject_PrivateMessage(jsonReader);
                        }
                    }
                    jsonReader.endObject();
                }
            } else if (name.equals("last_message_at")) {
                mLastMessageAt = dateFromString(stringFromReader(jsonReader));
            } else if (name.equals("key")) {
                mKey = stringFromReader(jsonReader);
            } else if (name.equals("message_count")) {
                mMessageCount = intFromReader(jsonReader);
            } else if (name.equals("users")) {
                // Each array element is a wrapper like {"user": {...}}; an array of three wrappers
                // where one holds null gives a list of two users.
                jsonReader.beginArray();
                mUsers = new ArrayList<FSObject_User>();
                while (jsonReader.hasNext()) {
                    jsonReader.beginObject();
                    if (jsonReader.nextName().equals("user")) {                        
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.skipValue();
                        } else {
                            FSObject_User user = new FSObject_User(jsonReader);
                            mUsers.add(user);
                        }
                    }
                    jsonReader.endObject();
                }
                jsonReader.endArray();
            } else {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void writeJsonAttributes(JsonWriter jsonWriter) throws IOException {
        super.writeJsonAttributes(jsonWriter);
        
        // The wrapper object is written only when a message exists, matching the shape the reader
        // unwraps.
        if (mLastMessage != null) {
            jsonWriter.name("last_message");
            jsonWriter.beginObject();
            jsonWriter.name("private_message");
            mLastMessage.writeMessage(jsonWriter);
            jsonWriter.endObject();
        }
        jsonWriter.name("last_message_at").value(stringFromDate(mLastMessageAt)); // Writen as date
        jsonWriter.name("key").value(mKey);
        jsonWriter.name("message_count").value(mMessageCount);

        // Each user is written back inside its own {"user": ...} wrapper so the output parses with
        // the same loop that reads it.
        if (mUsers != null) {
            jsonWriter.name("users");
            jsonWriter.beginArray();
            for (int i = 0; i < mUsers.size(); i++) {
                FSObject_User user = mUsers.get(i);
                jsonWriter.beginObject();
                jsonWriter.name("user");
                user.writeMessage(jsonWriter);
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
        }
    }
    
    // ----------------------------------------------------------------------------------------
    // Copy Object
    // ----------------------------------------------------------------------------------------
    public FSObject_Conversation(FSObject_Conversation object) {
        // A shallow copy: the message, date and user list are the same instances as in the source,
        // so changing the list through one conversation changes the other.
        super(object);
        mLastMessage = object.getLastMessage();
        mLastMessageAt = object.getLastMessageAt();
        mKey = object.getKey();
        mMessageCount = object.getMessageCount();
        mUsers = object.getUsers();
    }
    
    // ----------------------------------------------------------------------------------------
    // Parcelable Interface and Related Methods
    // ----------------------------------------------------------------------------------------
    public static final Parcelable.Creator<FSObject_Conversation> CREATOR
            = new Parcelable.Creator<FSObject_Conversation>() {
        public FSObject_Conversation createFromParcel(Parcel in) {
            return new FSObject_Conversation(in);
        }
        
        public FSObject_Conversation[] newArray(int size) {
            return new FSObject_Conversation[size];
        }
    };
    
    public FSObject_Conversation(Parcel in) {
        readFromParcel(in);
    }
    
    public int describeContents() {
        return 0;
    }

    public FSObject_PrivateMessage getLastMessage() {
        return mLastMessage;
    }

    public Date getLastMessageAt() {
        return mLastMessageAt;
    }
    
    public String getKey() {
        return mKey;
    }
    
    public int getMessageCount() {
        return mMessageCount;
    }

    public ArrayList<FSObject_User> getUsers() {
        return mUsers;
    }
    
    /**
     * Returns the first user whose id differs from the signed-in user's id, or null when every
     * user matches; it calls size() on getUsers(), so the list must already be set.
     */
    public FSObject_User getNonAuthedUser() {
        FSObject_User user;
        for (int i = 0; i < getUsers().size(); i++) {
            user = getUsers().get(i);
            if (user.getId() != FSAuthController.getInstance().getUserId()) return user;
        }
        return null;
    }

    /**
     * Parcel order is base fields, message, date, key, count, then the user array; readFromParcel
     * depends on this exact order.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        
        out.writeParcelable(getLastMessage(), flags);
        out.writeSerializable(getLastMessageAt());
        out.writeString(getKey());
        out.writeInt(getMessageCount());

        if (getUsers() != null) {
            out.writeArray(getUsers().toArray());
        } else {
            // Keeps the parcel layout in step with readFromParcel, which always reads a list
            out.writeArray(null);
        }
    }
    
    /**
     * readArrayList returns an untyped list, which is why the unchecked warning is suppressed when
     * it is stored as a list of users.
     */
    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        
        mLastMessage = in.readParcelable(FSObject_PrivateMessage.class.getClassLoader());
        mLastMessageAt = (Date)in.readSerializable();
        mKey = in.readString();
        mMessageCount = in.readInt();
        // The user class loader lets the array's parcelable elements be recreated; the elements
        // come back as users because only users were written.
        mUsers = in.readArrayList(FSObject_User.class.getClassLoader());
    }
}
