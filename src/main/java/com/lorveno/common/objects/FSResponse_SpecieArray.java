/*
 * Holds an API response whose "result" is an array of wrapper objects, each carrying a "species"
 * entry, and moves it through JSON parsing and Android Parcels. getJsonAttribute lets the
 * superclass claim each key first, and only then handles "result", building one list entry per
 * array element. writeToParcel and readFromParcel extend the superclass methods and must keep the
 * same field order, and CREATOR rebuilds instances through the Parcel constructor.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_SpecieArray extends FSResponse implements Parcelable {
	public FSResponse_SpecieArray() {
		mSpecies = new ArrayList<FSObject_Specie>();
	}
	
	public FSResponse_SpecieArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Specie> species) {
		mError = error;
		mMetadata = metadata;
		mSpecies = species;
	}
	
	/**
	 * The list is shared with the source, not copied, so adding to or removing from it through
	 * either object shows in both.
	 */
	public FSResponse_SpecieArray(FSResponse_SpecieArray object) { 
		super(object);
		mSpecies = object.getSpecies(); 
	}
	
	public FSResponse_SpecieArray(Parcel in) { readFromParcel(in); }
	
	//-----------------------
	// Constructors -- JSON
	//-----------------------
	
	public FSResponse_SpecieArray(JsonReader jsonReader) throws IOException { super(jsonReader); }
	
	//-----------------------
	// JSON Parse
	//-----------------------
	
	@Override
	public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
		// Returns true when this method or the superclass consumed the key, and false for any
		// other key. A "result" array replaces mSpecies with a fresh list; any other "result"
		// value is skipped and mSpecies keeps its previous value. Example:
		// [{"species":{...}},{"id":3}] gives a list of size 2 holding a parsed specie and then
		// null.
		if (!super.getJsonAttribute(jsonReader, name)) {
			if (name.equals("result")) {
				if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
					jsonReader.beginArray();
					mSpecies = new ArrayList<FSObject_Specie>();
					while (jsonReader.hasNext()) {
						jsonReader.beginObject();
						FSObject_Specie specie = null;
						// An element without a "species" key is still added as null, keeping
						// list indexes equal to array indexes. Other keys are skipped.
						while (jsonReader.hasNext()) {
							if (jsonReader.nextName().equals("species")) {
								specie = new FSObject_Specie(jsonReader);
							} else {
								jsonReader.skipValue();
							}
						}
						jsonReader.endObject();
						mSpecies.add(specie);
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
	
	protected ArrayList<FSObject_Specie> mSpecies;
	
	/**
	 * The JSON and Parcel constructors do not allocate this list, so it can be null when no
	 * "result" array was parsed or a null list was parcelled.
	 */
	public ArrayList<FSObject_Specie> getSpecies() { return mSpecies; }
	
	//-----------------------
	// Methods -- Parcelable
	//-----------------------

	@Override public int describeContents() { return 0; }
	
	@Override public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Superclass fields go first; readFromParcel reads in that same order. A null list reads
		// back as null.
		out.writeArray(this.getSpecies() != null ? this.getSpecies().toArray() : null);
	}
	
	@Override public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.mSpecies = in.readArrayList(FSObject_Specie.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_SpecieArray> CREATOR = new Parcelable.Creator<FSResponse_SpecieArray>() {
		public FSResponse_SpecieArray createFromParcel(Parcel in) { return new FSResponse_SpecieArray(in); }
		public FSResponse_SpecieArray[] newArray(int size) { return new FSResponse_SpecieArray[size]; }
	};
}
