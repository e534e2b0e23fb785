/*
 * Represents an API response whose "result" is an array of objects, each wrapping one waterbody
 * under either a "waterbody" or a "locale" key, with JSON parsing and Android Parcel support. The
 * superclass gets every key first, and the "result" branch builds a list in array order. The
 * Parcel methods write and read superclass fields before the list, and CREATOR rebuilds through
 * the Parcel constructor.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_WaterbodyArray extends FSResponse implements Parcelable {
	public FSResponse_WaterbodyArray() {
		mWaterbodies = new ArrayList<FSObject_Waterbody>();
	}

	public FSResponse_WaterbodyArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Waterbody> waterbodies) {
		mError = error;
		mMetadata = metadata;
		mWaterbodies = waterbodies;
	}

	/**
	 * The list reference is shared with the source, not copied.
	 */
	public FSResponse_WaterbodyArray(FSResponse_WaterbodyArray object) { 
		super(object);
		mWaterbodies = object.getWaterbodies(); 
	}

	public FSResponse_WaterbodyArray(Parcel in) { readFromParcel(in); }

	//-----------------------
	// Constructors -- JSON
	//-----------------------

	public FSResponse_WaterbodyArray(JsonReader jsonReader) throws IOException { super(jsonReader); }

	//-----------------------
	// JSON Parse
	//-----------------------

	@Override
	public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
		// Returns true for keys handled here or by the superclass. A "result" array replaces
		// mWaterbodies with a new list; any other "result" value is skipped and the list is kept.
		if (!super.getJsonAttribute(jsonReader, name)) {
			if (name.equals("result")) {
				if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
					jsonReader.beginArray();
					mWaterbodies = new ArrayList<FSObject_Waterbody>();
					while (jsonReader.hasNext()) {
						jsonReader.beginObject();
						FSObject_Waterbody waterbody = null;
						// Both keys are parsed with the same constructor, so within one element
						// the later key wins. Example: {"waterbody":A,"locale":B} stores B.
						while (jsonReader.hasNext()) {
							String entryName = jsonReader.nextName();
							if (entryName.equals("waterbody")) {
								waterbody = new FSObject_Waterbody(jsonReader);
							} else if (entryName.equals("locale")) {
								waterbody = new FSObject_Waterbody(jsonReader);
							} else {
								jsonReader.skipValue();
							}
						}
						jsonReader.endObject();
						// Entries with neither key are added as null to keep positions aligned
						// with the array. Other keys are skipped.
						mWaterbodies.add(waterbody);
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

	protected ArrayList<FSObject_Waterbody> mWaterbodies;

	/**
	 * Null for instances built from JSON with no "result" array, or from a parcel holding a null
	 * list.
	 */
	public ArrayList<FSObject_Waterbody> getWaterbodies() { return mWaterbodies; }

	//-----------------------
	// Methods -- Parcelable
	//-----------------------

	@Override public int describeContents() { return 0; }

	/**
	 * Superclass fields are written first so that readFromParcel reads them back in the same
	 * order. A null list is written as null.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeArray(this.getWaterbodies() != null ? this.getWaterbodies().toArray() : null);
	}

	@Override public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.mWaterbodies = in.readArrayList(FSObject_Waterbody.class.getClassLoader());
	}

	public static final Parcelable.Creator<FSResponse_WaterbodyArray> CREATOR = new Parcelable.Creator<FSResponse_WaterbodyArray>() {
		public FSResponse_WaterbodyArray createFromParcel(Parcel in) { return new FSResponse_WaterbodyArray(in); }
		public FSResponse_WaterbodyArray[] newArray(int size) { return new FSResponse_WaterbodyArray[size]; }
	};
}
