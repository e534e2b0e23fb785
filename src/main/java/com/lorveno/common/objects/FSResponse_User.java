/*
 * Represents an API response whose "result" object carries a single "user" value, parsed from JSON
 * and passed through Android Parcels. getJsonAttribute defers to the superclass first, then reads
 * the user from inside "result", skipping other keys. Parcel methods write and read the superclass
 * fields before the user.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_User extends FSResponse implements Parcelable {
	/**
	 * Starts with an empty user object, so getUser is non-null for instances made this way.
	 */
	public FSResponse_User() {
		mUser = new FSObject_User();
	}
	
	public FSResponse_User(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_User user) {
		mError = error;
		mMetadata = metadata;
		mUser = user;
	}
	
	public FSResponse_User(FSResponse_User object) {
		super(object);
		mUser = object.getUser();
	}
	
	public FSResponse_User(Parcel in) { readFromParcel(in); }
	
	//-----------------------
	// JSON
	//-----------------------
	
	public FSResponse_User(JsonReader jsonReader) throws IOException { super(jsonReader); }
	
	/**
	 * "result" is opened with beginObject with no peek check first, so it must be a JSON object.
	 * If it has no "user" key, mUser keeps whatever it held before; a JSON-built instance then
	 * leaves it null because that constructor never assigns it.
	 */
	@Override
	public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
		if (!super.getJsonAttribute(jsonReader, name)) {
			if (name.equals("result")) {
				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					if (jsonReader.nextName().equals("user")) {
						mUser = new FSObject_User(jsonReader);
					} else {
						jsonReader.skipValue();
					}
				}
				jsonReader.endObject();
			} else {
				return false;
			}
		}
		return true;
	}
	
	//-----------------------
	// Attributes
	//-----------------------
	
	protected FSObject_User mUser;
	
	public FSObject_User getUser() { return mUser; }
	
	//-----------------------
	// Methods -- Parcelable
	//-----------------------

	@Override public int describeContents() { return 0; }
	
	/**
	 * writeParcelable accepts a null user and readParcelable returns null for it, so a null user
	 * survives the round trip.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(this.getUser(), flags);
	}
	
	@Override public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.mUser = in.readParcelable(FSObject_User.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_User> CREATOR = new Parcelable.Creator<FSResponse_User>() {
		public FSResponse_User createFromParcel(Parcel in) { return new FSResponse_User(in); }
		public FSResponse_User[] newArray(int size) { return new FSResponse_User[size]; }
	};
}
