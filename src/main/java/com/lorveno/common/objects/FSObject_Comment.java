/*
 * Holds a single comment: body text, creation time, an integer commentable id and the authoring
 * user. It can be filled from JSON through the base class's per-attribute callback, written back
 * with the same keys, copied, or sent through an Android Parcel. The JSON reader and writer handle
 * the nested "user" object only when it is present and non-null. canAuthedUserDelete combines the
 * author with the singleton auth controller's state to decide whether the signed-in user may
 * remove the comment.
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

public class FSObject_Comment extends FSObject implements Parcelable {
    
    protected Date                      mCreatedAt;
    protected String                    mBody;
    protected int                       mCommentableId;
    protected FSObject_User             mUser;
    
    public FSObject_Comment(JsonReader jsonReader) throws IOException {
        super(jsonReader);
    }
    
    @Override
    public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
        // Only names the base class leaves unhandled reach these branches; returning false tells
        // the caller that this name was not consumed here either.
        if (!super.getJsonAttribute(jsonReader, name)) {
            if (name.equals("body")) {
                mBody = stringFromReader(jsonReader);
            } else if (name.equals("created_at")) {
                mCreatedAt = dateFromString(stringFromReader(jsonReader));
            } else if (name.equals("commentable_id")) {
                mCommentableId = intFromReader(jsonReader);
            } else if (name.equals("body")) {
                mBody = stringFromReader(jsonReader);
            } else if (name.equals("user")) {
                // A JSON null must still be consumed with skipValue so the reader moves past it;
                // mUser then keeps its prior value, which is null for an object built by the JSON
                // constructor.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.skipValue();
                } else {
                    mUser = new FSObject_User(jsonReader);
                }
            } else {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void writeJsonAttributes(JsonWriter jsonWriter) throws IOException {
        super.writeJsonAttributes(jsonWriter);
        jsonWriter.name("created_at").value(stringFromDate(mCreatedAt));
        jsonWriter.name("body").value(mBody);
        jsonWriter.name("commentable_id").value(mCommentableId);
        
        // The user key is written only when a user exists, so writing then reading back a comment
        // with no author again yields a null user.
        if (mUser != null) {
            jsonWriter.name("user");
            mUser.writeMessage(jsonWriter);
        }
    }
    
    // ----------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------
    public FSObject_Comment() {
        mCreatedAt = null;
        mBody = null;
        mCommentableId = 0;
        // A blank user rather than null means getUser() is non-null on a default comment, so
        // canAuthedUserDelete goes on to compare ids instead of returning false early.
        mUser = new FSObject_User();
    }
    
    public FSObject_Comment(int id, Date createdAt, String body, int commentableId, FSObject_User user) {
        mId = id;
        mCreatedAt = createdAt;
        mBody = body;
        mCommentableId = commentableId;
        mUser = user;
    }
    
    // ----------------------------------------------------------------------------------------
    // Copy Object
    // ----------------------------------------------------------------------------------------
    public FSObject_Comment(FSObject_Comment object) {
        // The copy is shallow: getUser() returns the field itself, so both comments share one user
        // object and the same Date instance.
        super(object);
        mId = object.getId();
        mCreatedAt = object.getCreatedAt();
        mBody = object.getBody();
        mCommentableId = object.getCommentableId();
        mUser = object.getUser();
    }
    
    /**
     * Returns false when nobody is signed in or the comment has no user; otherwise a moderator may
     * always delete, and anyone else only when their id equals the author's id.
     */
    public boolean canAuthedUserDelete() {
        FSAuthController authController = FSAuthController.getInstance();
        if (!authController.isAuthenticated() || getUser() == null) return false;
        return (authController.isModerator() || authController.getUserId() == getUser().getId());
    }
    
    // ----------------------------------------------------------------------------------------
    // Parcelable Interface and Related Methods
    // ----------------------------------------------------------------------------------------
    public static final Parcelable.Creator<FSObject_Comment> CREATOR
            = new Parcelable.Creator<FSObject_Comment>() {
        public FSObject_Comment createFromParcel(Parcel in) {
            return new FSObject_Comment(in);
        }
        
        public FSObject_Comment[] newArray(int size) {
            return new FSObject_Comment[size];
        }
    };
    
    public FSObject_Comment(Parcel in) {
        readFromParcel(in);
    }
    
    public int describeContents() {
        return 0;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public String getBody() {
        return mBody;
    }

    public int getCommentableId() {
        return mCommentableId;
    }

    public FSObject_User getUser() {
        return mUser;
    }

    /**
     * Base fields go first, then the date, body, commentable id and user; readFromParcel reads in
     * exactly this order, so both methods must change together.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        
        out.writeSerializable(getCreatedAt());
        out.writeString(getBody());
        out.writeInt(getCommentableId());
        out.writeParcelable(getUser(), flags);
    }
    
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        
        mCreatedAt = (Date)in.readSerializable();
        mBody = in.readString();
        mCommentableId = in.readInt();
        // The user's class loader is passed so the nested parcelable can be rebuilt on the
        // receiving side.
        mUser = in.readParcelable(FSObject_User.class.getClassLoader());
    }
}
