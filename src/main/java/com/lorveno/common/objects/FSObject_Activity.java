/*
 * Models one activity entry: a creation date, an integer activity type, a body text, and optional
 * nested blert and user objects. JSON names are offered to the superclass first, and
 * getJsonAttribute handles the ones it declines. writeJsonAttributes writes the same keys back.
 * writeToParcel and readFromParcel must use the same field order after the superclass's own
 * fields, because a Parcel is read back by position.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class  FSObject_Activity  extends  FSObject  implements  Parcelable
{
	protected   Date     mCreatedAt;
	protected   int      mActivityType;
	protected   String   mBody;

	protected   FSObject_Blert   mBlert;
	protected   FSObject_User    mUser;

	public FSObject_Activity(JsonReader jsonReader) throws IOException
    {
        super(jsonReader);
    }
    
	/**
	 * Returns true when this class or the superclass consumed the value. For an unknown name it
	 * returns false and reads nothing from the reader.
	 */
	public  boolean  getJsonAttribute(JsonReader reader, String strName) throws IOException
	{
		if (super.getJsonAttribute(reader, strName) == false) {
			if (strName.equals("created_at")) {
				mCreatedAt = dateFromString(stringFromReader(reader));
			}
    		else if (strName.equals("activity_type")) {
    			mActivityType = intFromReader(reader);
			}
    		else if (strName.equals("body")) {
    			mBody = stringFromReader(reader);
			}
    		else if (strName.equals("blert")) {
				// A JSON null is skipped so the reader moves past it, and mBlert is left as it
				// was.
				if (reader.peek() == JsonToken.NULL)
					reader.skipValue();
				else
					mBlert = new FSObject_Blert(reader);
			}
    		else if (strName.equals("user")) {
				if (reader.peek() == JsonToken.NULL)
					reader.skipValue();
				else
					mUser = new FSObject_User(reader);
			}
			else {
				return false;
			}
		}
		return true;
	}
    
	/**
	 * The blert and user are written only when non-null, so a missing nested object is left out
	 * rather than written under its key.
	 */
	public  void  writeJsonAttributes(JsonWriter jsonWriter) throws IOException
	{
		super.writeJsonAttributes(jsonWriter);
        
        jsonWriter.name("created_at").value(stringFromDate(this.getCreatedAt()));
		jsonWriter.name("activity_type").value(this.getActivityType());
		jsonWriter.name("body").value(this.getBody());
			
		if (mBlert != null) {
			jsonWriter.name("blert");
			mBlert.writeMessage(jsonWriter);
		}

		if (mUser != null) {
			jsonWriter.name("user");
			mUser.writeMessage(jsonWriter);
		}
	}

	/**
	 * The body starts as an empty string rather than null, while the date and both nested objects
	 * start as null.
	 */
	public  FSObject_Activity()
	{
		mCreatedAt = null;
		mActivityType = 0;
		mBody = "";

		mBlert = null;
		mUser = null;
	}

	/**
	 * The id goes straight into the inherited field; the superclass itself is built with its
	 * no-argument constructor.
	 */
	public  FSObject_Activity(int inInstanceId, Date inDateCreated, int inActivityType, String inBody, FSObject_Blert inBlert, FSObject_User inUser)
	{
		mId = inInstanceId;
		mCreatedAt = inDateCreated;
		mActivityType = inActivityType;
		mBody = inBody;

		mBlert = inBlert;
		mUser = inUser;
	}

	/**
	 * The date, blert and user are the same references held by inOther, so a change to any of them
	 * shows in both objects.
	 */
	public  FSObject_Activity(FSObject_Activity inOther)
	{
		
		super(inOther);

		mCreatedAt = inOther.getCreatedAt();
		mActivityType = inOther.getActivityType();
		mBody = inOther.getBody();

		mBlert = inOther.getBlert();
		mUser = inOther.getUser();
	}

    public  FSObject_Activity(Parcel inParcel)
    {
        readFromParcel(inParcel);
    }

	public  Date getCreatedAt() {
		return mCreatedAt;
	}

    public  int getActivityType() {
        return mActivityType;
    }

    public  String getBody() {
        return mBody;
    }

	public  FSObject_Blert getBlert() {
    	return mBlert;
    }
	
	public  FSObject_User getUser() {
    	return mUser;
    }

    @Override
    public  int describeContents() {
        return 0;
    }
    
    /**
     * The order here must match readFromParcel exactly; adding a field means adding it at the same
     * position in both methods.
     */
    @Override
    public  void writeToParcel(Parcel dest, int flags)
    {
    	super.writeToParcel(dest, flags);
        dest.writeSerializable(this.getCreatedAt());
        dest.writeInt(this.getActivityType());
        dest.writeString(this.getBody());
        dest.writeParcelable(this.getBlert(), flags);
        dest.writeParcelable(this.getUser(), flags);
    }
    
    public  void readFromParcel(Parcel inParcel)
    {
        super.readFromParcel(inParcel);
        mCreatedAt = (java.util.Date) inParcel.readSerializable();
        mActivityType = inParcel.readInt();
        mBody = inParcel.readString();
        mBlert = inParcel.readParcelable(FSObject_Blert.class.getClassLoader());
        mUser = inParcel.readParcelable(FSObject_User.class.getClassLoader());
    }

    public  static final Parcelable.Creator<FSObject_Activity> CREATOR = new Parcelable.Creator<FSObject_Activity>() {
        public  FSObject_Activity createFromParcel(Parcel parcel) {
            return new FSObject_Activity(parcel);
        }
        
        public  FSObject_Activity[] newArray(int size) {
            return new FSObject_Activity[size];
        }
    };
}
