/*
 * Represents an API response whose "result" is an array of objects that each wrap a "user" value,
 * with JSON parsing and Android Parcel support. The superclass gets the first chance at every key;
 * the "result" branch builds a list in array order. Parcelling handles superclass fields first and
 * then the user list, and CREATOR rebuilds instances through the Parcel constructor.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_UserArray extends FSResponse implements Parcelable {
	public FSResponse_UserArray() {
		mUsers = new ArrayList<FSObject_User>();
	}
	
	public FSResponse_UserArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_User> users) {
		mError = error;
		mMetadata = metadata;
		mUsers = users;
	}
	
	/**
	 * Takes over the source's list reference, so the two responses share one list.
	 */
	public FSResponse_UserArray(FSResponse_UserArray object) {
		super(object);
		mUsers = object.getUsers();
	}
	
	public FSResponse_UserArray(Parcel in) { readFromParcel(in); }
	
	//-----------------------
	// JSON
	//-----------------------
	
	public FSResponse_UserArray(JsonReader jsonReader) throws IOException { super(jsonReader); }
	
	/**
	 * True means the key was handled here or by the superclass. A "result" array replaces mUsers
	 * with a new list holding one entry per element, in order; any other "result" value is skipped
	 * and mUsers is unchanged. Example: [{"user":{...},"x":1},{}] yields a parsed user, then null.
	 */
	@Override
	public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
		if (!super.getJsonAttribute(jsonReader, name)) {
			if (name.equals("result")) {
				if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
					jsonReader.beginArray();
					mUsers = new ArrayList<FSObject_User>();
					while (jsonReader.hasNext()) {
						jsonReader.beginObject();
						FSObject_User user = null;
						// An element without a "user" key is added as null, so positions match
						// the JSON array. Other keys are skipped.
						while (jsonReader.hasNext()) {
							if (jsonReader.nextName().equals("user")) {
								user = new FSObject_User(jsonReader);
							} else {
								jsonReader.skipValue();
							}
						}
						jsonReader.endObject();
						mUsers.add(user);
					}
					jsonReader.endArray();
				} else {
					jsonReader.skipValue();
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	//-----------------------
	// Attributes
	//-----------------------
	
	protected ArrayList<FSObject_User> mUsers;
	
	/**
	 * Can be null for instances built from JSON or a Parcel, since those constructors don't create
	 * the list.
	 */
	public ArrayList<FSObject_User> getUsers() { return mUsers; }
	
	//-----------------------
	// Methods -- Parcelable
	//-----------------------

	@Override public int describeContents() { return 0; }
	
	@Override public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Superclass fields go first; readFromParcel reads back in that order. A null list reads
		// back as null.
		out.writeArray(this.getUsers() != null ? this.getUsers().toArray() : null);
	}
	
	/**
	 * The class loader passed in is the one readArrayList uses to resolve the element class of
	 * each unparcelled entry.
	 */
	@Override public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.mUsers = in.readArrayList(FSObject_User.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_UserArray> CREATOR = new Parcelable.Creator<FSResponse_UserArray>() {
		public FSResponse_UserArray createFromParcel(Parcel in) { return new FSResponse_UserArray(in); }
		public FSResponse_UserArray[] newArray(int size) { return new FSResponse_UserArray[size]; }
	};
}
