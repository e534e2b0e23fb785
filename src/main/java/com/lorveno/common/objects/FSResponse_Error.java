/*
 * Holds the title and description of an error object. getJsonAttribute fills them from JSON,
 * writeJsonAttributes writes them back, and writeToParcel and readFromParcel carry them as two
 * strings. For each key, getJsonAttribute lets the base class try first and then takes its own two
 * keys.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * The "error" of a response envelope: {"title": str, "description": str}. Callers show
 * title + ": " + description.
 */
public class FSResponse_Error extends FSObjectClass implements Parcelable {

	protected String mTitle;
	protected String mDescription;

	public FSResponse_Error(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if (super.getJsonAttribute(reader, name)) {
			return true;
		} else if (name.equals("title")) {
			mTitle = stringFromReader(reader);
		} else if (name.equals("description")) {
			mDescription = stringFromReader(reader);
		} else {
			// Returning false tells the caller the key was not consumed, so the caller must skip
			// its value.
			return false;
		}
		return true;
	}

	@Override
	public void writeJsonAttributes(JsonWriter writer) throws IOException {
		super.writeJsonAttributes(writer);
		// JsonWriter writes a null title or description as JSON null.
		writer.name("title").value(mTitle);
		writer.name("description").value(mDescription);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public FSResponse_Error(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<FSResponse_Error> CREATOR = new Parcelable.Creator<FSResponse_Error>() {
		public FSResponse_Error createFromParcel(Parcel in) {
			return new FSResponse_Error(in);
		}

		public FSResponse_Error[] newArray(int size) {
			return new FSResponse_Error[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parcel holds just these two strings, title first, so readFromParcel must read them
		// in that order.
		out.writeString(mTitle);
		out.writeString(mDescription);
	}

	public void readFromParcel(Parcel in) {
		mTitle = in.readString();
		mDescription = in.readString();
	}
}
