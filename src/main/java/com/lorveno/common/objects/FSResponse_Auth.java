package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * {
 *    "result": {
 *       "user": {object}
 *    }
 * }
 */
public class FSResponse_Auth extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected FSObject_User mUser;

	/**
	 * Constructor: FSResponse_Auth: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_Auth(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a user from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// The base class gets first claim on every name. Only names it leaves unhandled reach the
		// "result" branch, and returning false tells the caller the name was not consumed.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// "result" must be an object. Any other token throws here, before the try, so that
				// error reaches the caller.
				reader.beginObject();
				// Read errors inside "result" are swallowed, and mUser keeps whatever it held
				// before the failed read.
				try {
					while(reader.hasNext()) {
						name = reader.nextName();
						// A repeated "user" key replaces the earlier user.
						if(name.equals("user")) mUser = new FSObject_User(reader);
						else reader.skipValue();
					}
				} catch(IOException e) {
					// read errors inside "result" are ignored
				}
				reader.endObject();
			}
			else return false;
		}
		// True is also returned when the base class consumed the name.
		return true;
	}

	/**
	 * Constructor
	*/
	public FSResponse_Auth() { mUser = new FSObject_User(); }

	/**
	 * Constructor: FSResponse_Auth: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : FSObject_User user
	*/
	public FSResponse_Auth(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_User user) {
		mError = error;
		mMetadata = metadata;
		mUser = user;
	}

	/**
	 * Constructor: FSResponse_Auth: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_Auth(FSResponse_Auth object) {
		// This is a shallow copy, so both responses share one user instance.
		super(object);
		mUser = object.getUser();
	}

	/**
	 * Constructor: FSResponse_Auth: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_Auth(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(FSObject_User)
	 *   : user
	 */
	public FSObject_User getUser() { return mUser; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Order must match readFromParcel: base fields first, then the user.
		parcel.writeParcelable(getUser(), flags);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		mUser = contents.readParcelable(FSObject_User.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_Auth>
	 */
	public static final Parcelable.Creator<FSResponse_Auth> CREATOR
	 = new Parcelable.Creator<FSResponse_Auth>() {
		public FSResponse_Auth createFromParcel(Parcel contents) {
			return new FSResponse_Auth(contents);
		}

		public FSResponse_Auth[] newArray(int size) {
	        return new FSResponse_Auth[size];
	    }
	};
}
