/*
 * Holds a channel's name and token on top of whatever the superclass stores. Both strings can be
 * read from JSON, written back as JSON, copied, and passed through a Parcel. Equality looks only
 * at these two strings.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class   FSObject_Channel  extends  FSObject implements Parcelable {
	protected   String   mName;
	protected   String   mToken;

	public FSObject_Channel() {
		mName = null;
		mToken = null;
	}
	
	public FSObject_Channel(String inName, String inToken) {
		mName = inName;
		mToken = inToken;
	}
	
	public FSObject_Channel(JsonReader reader) throws IOException {
        super(reader);
    }
    
	/**
	 * Names the superclass accepts are handled there. Here only "name" and "token" are read, and
	 * any other name returns false without reading its value.
	 */
	public  boolean  getJsonAttribute(JsonReader reader, String strName) throws IOException {
		if (super.getJsonAttribute(reader, strName) == false) {
			if (strName.equals("name")) {
				mName = stringFromReader(reader);
			}
			else if (strName.equals("token")) {
				mToken = stringFromReader(reader);
			}
			else {
				return false;
			}
		}
		return true;
	}
    
	/**
	 * The superclass writes its attributes first, then name and token follow in that order.
	 */
	public  void  writeJsonAttributes(JsonWriter jsonWriter) throws IOException {
		super.writeJsonAttributes(jsonWriter);
		jsonWriter.name("name").value(this.getName());
		jsonWriter.name("token").value(this.getToken());
	}

	/**
	 * The superclass copies its own state first, then the name and token are copied over.
	 */
	public  FSObject_Channel(FSObject_Channel inOther) {
		super(inOther);
		mName = inOther.getName();
		mToken = inOther.getToken();
	}

    public  FSObject_Channel(Parcel inParcel) {
        readFromParcel(inParcel);
    }
    
    public  String getName() {
    	return mName;
    }
    
    public  String getToken() {
    	return mToken;
    }

    @Override
    public  int describeContents() {
        return 0;
    }
	
	/**
	 * Two channels are equal when both name and token match (null matches only null). The id held
	 * by the superclass is not compared, and null or any other type is never equal.
	 */
	@Override
	public  boolean   equals(Object obj) {
		if (!(obj instanceof FSObject_Channel)) return false;
		FSObject_Channel otherChannel = (FSObject_Channel) obj;
		return (TextUtils.equals(this.getName(), otherChannel.getName()) &&
				TextUtils.equals(this.getToken(), otherChannel.getToken()));
	}
    
    /**
     * The superclass fields go first, then name and token. readFromParcel reads in that same
     * order, so a new field must be added at the same position in both methods.
     */
    @Override
    public  void writeToParcel(Parcel dest, int flags)
    {
    	super.writeToParcel(dest, flags);
    	dest.writeString(this.getName());
    	dest.writeString(this.getToken());
    }
    
    public  void readFromParcel(Parcel inParcel)
    {
        super.readFromParcel(inParcel);
        mName =  inParcel.readString();
        mToken = inParcel.readString();
    }

    /**
     * Android rebuilds a channel from a Parcel through this creator, which calls the Parcel
     * constructor.
     */
    public  static final Parcelable.Creator<FSObject_Channel> CREATOR = new Parcelable.Creator<FSObject_Channel>() {
        public  FSObject_Channel createFromParcel(Parcel parcel) {
            return new FSObject_Channel(parcel);
        }
        
        public  FSObject_Channel[] newArray(int size) {
            return new FSObject_Channel[size];
        }
    };
}
