/*
 * Represents an API response whose "result" is an array of objects that each wrap a "sponsor"
 * value, parsed from JSON and carried across Android Parcels. Key handling goes to the superclass
 * first and falls back to the "result" branch here. Parcel writing and reading both handle
 * superclass fields before the sponsor list, and CREATOR routes unmarshalling through the Parcel
 * constructor.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_SponsorArray extends FSResponse implements Parcelable {
	public FSResponse_SponsorArray() {
		mSponsors = new ArrayList<FSObject_Sponsor>();
	}
	
	public FSResponse_SponsorArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Sponsor> sponsors) {
		mError = error;
		mMetadata = metadata;
		mSponsors = sponsors;
	}
	
	/**
	 * Copies the superclass state and then takes the source's list reference itself, so both
	 * objects see later changes to that list.
	 */
	public FSResponse_SponsorArray(FSResponse_SponsorArray object) {
		super(object);
		mSponsors = object.getSponsors();
	}
	
	public FSResponse_SponsorArray(Parcel in) { readFromParcel(in); }
	
	//-----------------------
	// JSON
	//-----------------------
	
	public FSResponse_SponsorArray(JsonReader jsonReader) throws IOException { super(jsonReader); }
	
	/**
	 * Reports true for any key consumed here or by the superclass, false otherwise. When "result"
	 * holds an array, mSponsors is replaced by a new list of the same length as that array; a
	 * non-array "result" is skipped and the old list is kept. If one element names "sponsor"
	 * twice, the later value wins.
	 */
	@Override
	public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
		if (!super.getJsonAttribute(jsonReader, name)) {
			if (name.equals("result")) {
				if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
					jsonReader.beginArray();
					mSponsors = new ArrayList<FSObject_Sponsor>();
					while (jsonReader.hasNext()) {
						jsonReader.beginObject();
						FSObject_Sponsor sponsor = null;
						// An element without a "sponsor" key is added as null, so positions
						// still line up with the JSON array. Other keys are skipped.
						while (jsonReader.hasNext()) {
							if (jsonReader.nextName().equals("sponsor")) {
								sponsor = new FSObject_Sponsor(jsonReader);
							} else {
								jsonReader.skipValue();
							}
						}
						jsonReader.endObject();
						mSponsors.add(sponsor);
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
	
	protected ArrayList<FSObject_Sponsor> mSponsors;
	
	public ArrayList<FSObject_Sponsor> getSponsors() { return mSponsors; }
	
	//-----------------------
	// Methods -- Parcelable
	//-----------------------

	@Override public int describeContents() { return 0; }
	
	/**
	 * Superclass fields go first so readFromParcel can read them back in the same order. The list
	 * goes out as an Object array, or as null when the list is null, and comes back as an
	 * ArrayList.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeArray(this.getSponsors() != null ? this.getSponsors().toArray() : null);
	}
	
	@Override public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.mSponsors = in.readArrayList(FSObject_Sponsor.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_SponsorArray> CREATOR = new Parcelable.Creator<FSResponse_SponsorArray>() {
		public FSResponse_SponsorArray createFromParcel(Parcel in) { return new FSResponse_SponsorArray(in); }
		public FSResponse_SponsorArray[] newArray(int size) { return new FSResponse_SponsorArray[size]; }
	};
}
