package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * Base of the objects that carry a server id ("id"). Subclasses parcel their fields after
 * super.writeToParcel and read them back after super.readFromParcel.
 */
public class FSObject extends FSObjectClass implements Parcelable {

	protected int mId;

	public FSObject() {
	}

	public FSObject(JsonReader reader) throws IOException {
		super(reader);
	}

	public FSObject(FSObject object) {
		mId = object.getId();
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if (super.getJsonAttribute(reader, name)) {
			return true;
		} else if (name.equals("id")) {
			mId = intFromReader(reader);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void writeJsonAttributes(JsonWriter writer) throws IOException {
		super.writeJsonAttributes(writer);
		writer.name("id").value(mId);
	}

	public int getId() {
		return mId;
	}

	/** Two objects of one class with the same id are the same (callers dedupe and find them by it). */
	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((FSObject) other).mId == mId;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mId);
	}

	public void readFromParcel(Parcel in) {
		mId = in.readInt();
	}
}
