/*
 * Represents an API response whose "result" object carries a single "waterbody" value, parsed from
 * JSON and carried over Android Parcels. Parsing lets the superclass claim keys first and then
 * reads the waterbody from inside "result". Parcel writing and reading keep the superclass fields
 * ahead of the waterbody.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Waterbody extends FSResponse implements Parcelable {
	/**
	 * Gives instances made this way a non-null, empty waterbody.
	 */
	public FSResponse_Waterbody() {
		mWaterbody = new FSObject_Waterbody();
	}
	
	public FSResponse_Waterbody(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Waterbody waterbody) {
		mError = error;
		mMetadata = metadata;
		mWaterbody = waterbody;
	}
	
	public FSResponse_Waterbody(FSResponse_Waterbody object) {
		super(object);
		mWaterbody = object.getWaterbody();
	}
	
	public FSResponse_Waterbody(Parcel in) { readFromParcel(in); }
	
	//-----------------------
	// JSON
	//-----------------------
	
	public FSResponse_Waterbody(JsonReader jsonReader) throws IOException { super(jsonReader); }
	
	/**
	 * "result" goes straight to beginObject with no peek, so it must be a JSON object. Without a
	 * "waterbody" key inside it, mWaterbody is not replaced; an instance built from JSON then
	 * holds null.
	 */
	@Override
	public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
		if (!super.getJsonAttribute(jsonReader, name)) {
			if (name.equals("result")) {
				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					if (jsonReader.nextName().equals("waterbody")) {
						mWaterbody = new FSObject_Waterbody(jsonReader);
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
	
	protected FSObject_Waterbody mWaterbody;
	
	public FSObject_Waterbody getWaterbody() { return mWaterbody; }
	
	//-----------------------
	// Methods -- Parcelable
	//-----------------------

	@Override public int describeContents() { return 0; }
	
	/**
	 * A null waterbody is written as null and readParcelable returns null for it, so a null value
	 * survives the round trip.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(this.getWaterbody(), flags);
	}
	
	@Override public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.mWaterbody = in.readParcelable(FSObject_Waterbody.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_Waterbody> CREATOR = new Parcelable.Creator<FSResponse_Waterbody>() {
		public FSResponse_Waterbody createFromParcel(Parcel in) { return new FSResponse_Waterbody(in); }
		public FSResponse_Waterbody[] newArray(int size) { return new FSResponse_Waterbody[size]; }
	};
}
