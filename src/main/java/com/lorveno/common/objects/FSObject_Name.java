/*
 * Adds a name and a blert count to the id of FSObject, built from JSON, plain values or another
 * instance. Parceling writes the id first through super, then name and count, and readFromParcel
 * reads them back in that order. equals and hashCode come from FSObject, so two instances of one
 * class with the same id are equal whatever their names.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * An object with a name ("name") and a blert count ("blert_count"): the base of users,
 * waterbodies, regions, species, sponsors and products.
 */
public class FSObject_Name extends FSObject implements Parcelable {

	protected String mName;
	/**
	 * No initializers, since getJsonAttribute fills these during super(reader).
	 */
	protected int mBlertCount;

	public FSObject_Name() {
	}

	public FSObject_Name(JsonReader reader) throws IOException {
		super(reader);
	}

	/**
	 * Sets mId directly, as FSObject has no constructor taking an id.
	 */
	public FSObject_Name(int id, String name, int blertCount) {
		mId = id;
		mName = name;
		mBlertCount = blertCount;
	}

	public FSObject_Name(FSObject_Name object) {
		super(object);
		mName = object.getName();
		mBlertCount = object.getBlertCount();
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if (super.getJsonAttribute(reader, name)) {
			return true;
		} else if (name.equals("name")) {
			mName = stringFromReader(reader);
		} else if (name.equals("blert_count")) {
			// The string "12" or the number 12.0 gives 12; null gives 0, as does a missing key.
			mBlertCount = intFromReader(reader);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void writeJsonAttributes(JsonWriter writer) throws IOException {
		super.writeJsonAttributes(writer);
		writer.name("name").value(mName);
		writer.name("blert_count").value(mBlertCount);
	}

	public String getName() {
		return mName;
	}

	public int getBlertCount() {
		return mBlertCount;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mName);
		out.writeInt(mBlertCount);
	}

	@Override
	public void readFromParcel(Parcel in) {
		// The id is read first because writeToParcel writes it first.
		super.readFromParcel(in);
		mName = in.readString();
		mBlertCount = in.readInt();
	}
}
