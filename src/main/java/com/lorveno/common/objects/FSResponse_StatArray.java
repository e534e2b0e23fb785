/*
 * Represents an API response whose "result" is an object holding a "stats" array, each element
 * wrapping a "section" value, with support for JSON parsing and Android Parcels. Compared with the
 * flat array responses, parsing goes one level deeper: result object, then stats array, then each
 * entry's "section". The superclass still sees every key first, and the Parcel methods write and
 * read superclass fields before the stat list.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_StatArray extends FSResponse implements Parcelable {
	public FSResponse_StatArray() {
		mStats = new ArrayList<FSObject_Stat>();
	}
	
	public FSResponse_StatArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Stat> stats) {
		mError = error;
		mMetadata = metadata;
		mStats = stats;
	}
	
	/**
	 * Shares the source's list instance instead of copying its elements.
	 */
	public FSResponse_StatArray(FSResponse_StatArray object) {
		super(object);
		mStats = object.getStats();
	}
	
	public FSResponse_StatArray(Parcel in) { readFromParcel(in); }
	
	//-----------------------
	// JSON
	//-----------------------
	
	public FSResponse_StatArray(JsonReader jsonReader) throws IOException { super(jsonReader); }
	
	/**
	 * Returns true for keys consumed here or by the superclass, false otherwise. Each "stats"
	 * array found replaces mStats, so if "result" repeats that key, only the last array is kept. A
	 * "stats" value that isn't an array is skipped and the list is left as it was. Example:
	 * {"result":{"stats":[{"section":{...}},{}]}} yields two entries, a parsed stat and null.
	 */
	@Override
	public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
		if (!super.getJsonAttribute(jsonReader, name)) {
			if (name.equals("result")) {
				// A "result" that is not an object leaves the current list untouched and is skipped.
				if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
					jsonReader.beginObject();
					// Keys of the "result" object other than "stats" are skipped.
					while (jsonReader.hasNext()) {
						if (jsonReader.nextName().equals("stats")) {
							if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
								jsonReader.beginArray();
								mStats = new ArrayList<FSObject_Stat>();
								while (jsonReader.hasNext()) {
									jsonReader.beginObject();
									FSObject_Stat stat = null;
									// An entry without a "section" key is stored as null, so list
									// positions match the array. Other keys are skipped.
									while (jsonReader.hasNext()) {
										if (jsonReader.nextName().equals("section")) {
											stat = new FSObject_Stat(jsonReader);
										} else {
											jsonReader.skipValue();
										}
									}
									jsonReader.endObject();
									mStats.add(stat);
								}
								jsonReader.endArray();
							} else {
								jsonReader.skipValue();
							}
						} else {
							jsonReader.skipValue();
						}
					}
					jsonReader.endObject();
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
	
	protected ArrayList<FSObject_Stat> mStats;
	
	/**
	 * Null when built from JSON without a parsed "stats" array, or when a null list was parcelled.
	 */
	public ArrayList<FSObject_Stat> getStats() { return mStats; }
	
	//-----------------------
	// Methods -- Parcelable
	//-----------------------

	@Override public int describeContents() { return 0; }
	
	/**
	 * Writes superclass fields, then the list as an Object array, or null when the list is null;
	 * readFromParcel must read in this same order.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeArray(this.getStats() != null ? this.getStats().toArray() : null);
	}
	
	@Override public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.mStats = in.readArrayList(FSObject_Stat.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_StatArray> CREATOR = new Parcelable.Creator<FSResponse_StatArray>() {
		public FSResponse_StatArray createFromParcel(Parcel in) { return new FSResponse_StatArray(in); }
		public FSResponse_StatArray[] newArray(int size) { return new FSResponse_StatArray[size]; }
	};
}
