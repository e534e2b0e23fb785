package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * {
 *    "result": {
 *       "blert": {object}
 *    }
 * }
 */
public class FSResponse_Blert extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected FSObject_Blert mBlert;

	/**
	 * Constructor: FSResponse_Blert: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_Blert(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a blert from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// The base class is asked first; false means neither it nor "result" matched, and the name
		// is left for the caller.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// "result" must be an object. A wrong token throws outside the try, so only read
				// errors inside the object are swallowed.
				reader.beginObject();
				// If reading fails, mBlert keeps its previous value, because it is assigned only
				// after FSObject_Blert finishes.
				try {
					while(reader.hasNext()) {
						name = reader.nextName();
						// A repeated "blert" key overwrites the earlier one.
						if(name.equals("blert")) mBlert = new FSObject_Blert(reader);
						else reader.skipValue();
					}
				} catch(IOException e) {
					// read errors inside "result" are ignored
				}
				reader.endObject();
			}
			else return false;
		}
		return true;
	}

	/**
	 * Constructor
	*/
	public FSResponse_Blert() { mBlert = new FSObject_Blert(); }

	/**
	 * Constructor: FSResponse_Blert: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : FSObject_Blert blert
	*/
	public FSResponse_Blert(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Blert blert) {
		mError = error;
		mMetadata = metadata;
		mBlert = blert;
	}

	/**
	 * Constructor: FSResponse_Blert: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_Blert(FSResponse_Blert object) {
		// This is a shallow copy, and the blert instance is shared with the source.
		super(object);
		mBlert = object.getBlert();
	}

	/**
	 * Constructor: FSResponse_Blert: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_Blert(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(FSObject_Blert)
	 *   : blert
	 */
	public FSObject_Blert getBlert() { return mBlert; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Written after the base fields; readFromParcel reads in the same order.
		parcel.writeParcelable(getBlert(), flags);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		mBlert = contents.readParcelable(FSObject_Blert.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_Blert>
	 */
	public static final Parcelable.Creator<FSResponse_Blert> CREATOR
	 = new Parcelable.Creator<FSResponse_Blert>() {
		public FSResponse_Blert createFromParcel(Parcel contents) {
			return new FSResponse_Blert(contents);
		}

		public FSResponse_Blert[] newArray(int size) {
	        return new FSResponse_Blert[size];
	    }
	};
}
