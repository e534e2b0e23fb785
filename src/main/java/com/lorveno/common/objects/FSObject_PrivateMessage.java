/*
 * Represents a private message between two users: sender and recipient ids, body text, a flagged
 * mark, read and creation times, and optionally full user objects for each side. getJsonAttribute
 * reads JSON key by key, where from_user and to_user are wrapper objects holding a single "user"
 * entry. writeJsonAttributes produces that same wrapper shape and converts the dates to strings.
 * Parcel writing and reading follow one fixed order, with dates as Serializable values and users
 * as nested Parcelables. The helper methods compare the signed-in user id from FSAuthController
 * with the sender's id to tell which side is the current user.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.controllers.FSAuthController;

import java.io.IOException;
import java.util.Date;

public class FSObject_PrivateMessage extends FSObject implements Parcelable
{
    public static final Parcelable.Creator<FSObject_PrivateMessage> CREATOR = new Parcelable.Creator<FSObject_PrivateMessage>()
    {
        public FSObject_PrivateMessage createFromParcel(Parcel in)
        {
            return new FSObject_PrivateMessage(in);
        }

        public FSObject_PrivateMessage[] newArray(int size)
        {
            return new FSObject_PrivateMessage[size];
        }
    };

    /**
     * Zero unless set by a constructor, a Parcel or a to_user_id key.
     */
    protected int mToUserId;
    protected int mFromUserId;
    protected String mBody;
    protected boolean mFlagged;
    protected Date mReadAt;
    protected Date mCreatedAt;
    /**
     * After JSON parsing this stays null if from_user is absent or its user entry is null. The
     * no-argument constructor instead gives both sides empty user objects.
     */
    protected FSObject_User mFromUser;
    protected FSObject_User mToUser;

    public FSObject_PrivateMessage(JsonReader reader) throws IOException
    {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        if(!super.getJsonAttribute(reader, name))
        {
            if(name.equals("to_user_id"))
            {
                mToUserId = intFromReader(reader);
            }
            else if(name.equals("from_user_id"))
            {
                mFromUserId = intFromReader(reader);
            }
            else if(name.equals("flagged"))
            {
                mFlagged = booleanFromReader(reader);
            }
            else if(name.equals("body"))
            {
                mBody = stringFromReader(reader);
            }
            else if(name.equals("read_at"))
            {
                // The value is read as a string and turned into a Date by the inherited
                // dateFromString helper.
                mReadAt = dateFromString(stringFromReader(reader));
            }
            else if(name.equals("created_at"))
            {
                mCreatedAt = dateFromString(stringFromReader(reader));
            }
            else if(name.equals("from_user"))
            {
                // The expected shape is {"user": {...}} or {"user": null}. A null user is skipped,
                // leaving mFromUser as it was. Only the first name inside the wrapper is examined
                // before the wrapper is closed.
                if(reader.hasNext())
                {
                    reader.beginObject();
                    if(reader.nextName().equals("user"))
                    {
                        if(reader.peek() == JsonToken.NULL)
                        {
                            reader.skipValue();
                            //do nothing
                        }
                        else
                        {
                            mFromUser = new FSObject_User(reader);
                        }
                    }
                    reader.endObject();
                }
            }
            else if(name.equals("to_user"))
            {
                if(reader.hasNext())
                {
                    reader.beginObject();
                    if(reader.nextName().equals("user"))
                    {
                        if(reader.peek() == JsonToken.NULL)
                        {
                            reader.skipValue();
                            //do nothing
                        }
                        else
                        {
                            mToUser = new FSObject_User(reader);
                        }
                    }
                    reader.endObject();
                }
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
        writer.name("to_user_id").value(mToUserId);
        writer.name("from_user_id").value(mFromUserId);
        writer.name("flagged").value(mFlagged);
        writer.name("body").value(mBody);
        // Dates are written back as strings through stringFromDate, matching how the read side
        // parses them.
        writer.name("read_at").value(stringFromDate(mReadAt));
        writer.name("created_at").value(stringFromDate(mCreatedAt));
        // A null user produces no from_user key at all, so reading the output back leaves that
        // side unset.
        if(mFromUser != null)
        {
            writer.name("from_user");
            writer.beginObject();
            // The "user" name inside the wrapper matches what getJsonAttribute looks for. The user
            // object's own writer supplies the value.
            writer.name("user");
            mFromUser.writeMessage(writer);
            writer.endObject();
        }
        if(mToUser != null)
        {
            writer.name("to_user");
            writer.beginObject();
            writer.name("user");
            mToUser.writeMessage(writer);
            writer.endObject();
        }
    }

    /**
     * Both sides start as empty user objects rather than null, so getAuthedUser and
     * getNonAuthedUser can read the sender's id.
     */
    public FSObject_PrivateMessage()
    {
        mToUserId = 0;
        mFromUserId = 0;
        mBody = null;
        mFlagged = false;
        mReadAt = null;
        mCreatedAt = null;
        mFromUser = new FSObject_User();
        mToUser = new FSObject_User();
    }

    public FSObject_PrivateMessage(int id, int toUserId, int fromUserId, String body, boolean flagged, Date readAt, Date createdAt, FSObject_User fromUser, FSObject_User toUser)
    {
        mId = id;
        mToUserId = toUserId;
        mFromUserId = fromUserId;
        mBody = body;
        mFlagged = flagged;
        mReadAt = readAt;
        mCreatedAt = createdAt;
        mFromUser = fromUser;
        mToUser = toUser;
    }

    /**
     * The dates and user objects are shared with the source, not duplicated. Because Date is
     * mutable, changing a date through one message changes it in the other. mId is assigned again
     * after the superclass copy.
     */
    public FSObject_PrivateMessage(FSObject_PrivateMessage object)
    {
        super(object);
        mId = object.getId();
        mToUserId = object.getToUserId();
        mFromUserId = object.getFromUserId();
        mBody = object.getBody();
        mFlagged = object.getFlagged();
        mReadAt = object.getReadAt();
        mCreatedAt = object.getCreatedAt();
        mFromUser = object.getFromUser();
        mToUser = object.getToUser();
    }

    public FSObject_PrivateMessage(Parcel in)
    {
        readFromParcel(in);
    }

    public boolean canAuthedUserDelete()
    {
        FSAuthController auth = FSAuthController.getInstance();
        // This parses as (authenticated && sender not null) ? compare ids : false. Example: signed
        // in as 7 with sender 7 gives true, with sender 9 gives false, and when not signed in the
        // result is false without touching the user.
        return auth.isAuthenticated() && getFromUser() != null ? auth.getUserId() == getFromUser().getId() : false;
    }

    public int getToUserId()
    {
        return mToUserId;
    }

    public int getFromUserId()
    {
        return mFromUserId;
    }

    public String getBody()
    {
        return mBody;
    }

    public boolean getFlagged()
    {
        return mFlagged;
    }

    public Date getReadAt()
    {
        return mReadAt;
    }

    public Date getCreatedAt()
    {
        return mCreatedAt;
    }

    public FSObject_User getFromUser()
    {
        return mFromUser;
    }

    public FSObject_User getToUser()
    {
        return mToUser;
    }

    public FSObject_User getAuthedUser()
    {
        // Returns the sender when the signed-in id equals the sender's id, otherwise the
        // recipient. Example: signed in as 7, sender 7 gives the sender, and sender 9 gives the
        // recipient. It reads mFromUser directly, so it needs a non-null sender.
        return FSAuthController.getInstance().getUserId() == mFromUser.getId() ? mFromUser : mToUser;
    }

    public FSObject_User getNonAuthedUser()
    {
        // This is the inverse test of getAuthedUser, so for the same signed-in id it returns the
        // other side of the conversation.
        return FSAuthController.getInstance().getUserId() != mFromUser.getId() ? mFromUser : mToUser;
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
        out.writeInt(getToUserId());
        out.writeInt(getFromUserId());
        out.writeString(getBody());
        out.writeInt(getFlagged() ? 1 : 0);
        // Dates go in as Serializable values, so a null date round-trips as null. This order must
        // match readFromParcel exactly.
        out.writeSerializable(getReadAt());
        out.writeSerializable(getCreatedAt());
        // Users are nested as Parcelables, which lets the reader rebuild them through their own
        // CREATOR.
        out.writeParcelable(getFromUser(), flags);
        out.writeParcelable(getToUser(), flags);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        mToUserId = in.readInt();
        mFromUserId = in.readInt();
        mBody = in.readString();
        // Any non-zero int counts as true here.
        mFlagged = in.readInt() != 0;
        mReadAt = (Date) in.readSerializable();
        mCreatedAt = (Date) in.readSerializable();
        // The FSObject_User class loader lets the Parcel find that class when rebuilding the
        // nested user.
        mFromUser = in.readParcelable(FSObject_User.class.getClassLoader());
        mToUser = in.readParcelable(FSObject_User.class.getClassLoader());
    }
}
