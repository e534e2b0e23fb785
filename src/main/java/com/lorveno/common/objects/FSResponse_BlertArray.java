package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * {
 *    "result": [
 *       {
 *          "blert": {object}
 *       },
 *       {
 *          "blert": {object}
 *       }
 *    ]
 * }
 */
public class FSResponse_BlertArray extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected ArrayList<FSObject_Blert> mBlerts;

	/**
	 * Constructor: FSResponse_BlertArray: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_BlertArray(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a list of blerts from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// The base class handles its own names first. Only "result" is claimed here, and every
		// other name returns false.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// mBlerts is replaced only when "result" is an array. For any other token the list
				// keeps its prior value.
				if(reader.peek() == JsonToken.BEGIN_ARRAY) {
					reader.beginArray();
					// A new list per "result", so a second "result" discards the first list.
					mBlerts = new ArrayList<FSObject_Blert>();
					FSObject_Blert blert;
					while(reader.hasNext()){
						// Reset for each element so that an element whose key is not "blert" adds
						// null, not the previous element's blert.
						blert = null;
						reader.beginObject();
						// Keys other than "blert" are skipped.
						while(reader.hasNext()) {
							name = reader.nextName();
							if(name.equals("blert")) blert = new FSObject_Blert(reader);
							else reader.skipValue();
						}
						reader.endObject();
						// Null entries are kept, so list positions match positions in the JSON
						// array.
						mBlerts.add(blert);
					}
					reader.endArray();
				}
				else reader.skipValue();
			}
			else return false;
		}
		return true;
	}

	/**
	 * Constructor
	*/
	public FSResponse_BlertArray() { mBlerts = new ArrayList<FSObject_Blert>(); }

	/**
	 * Constructor: FSResponse_BlertArray: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : ArrayList<FSObject_Blert> blerts
	*/
	public FSResponse_BlertArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Blert> blerts) {
		mError = error;
		mMetadata = metadata;
		mBlerts = blerts;
	}

	/**
	 * Constructor: FSResponse_BlertArray: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_BlertArray(FSResponse_BlertArray object) {
		super(object);
		// The copy shares the same list object, so changes through either response show in both.
		mBlerts = object.getBlerts();
	}

	/**
	 * Constructor: FSResponse_BlertArray: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_BlertArray(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(ArrayList<FSObject_Blert>)
	 *   : blerts
	 */
	public ArrayList<FSObject_Blert> getBlerts() { return mBlerts; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// A null list is written as a null array and reads back as null. writeArray records each
		// element's type, and a null element is written as null.
		parcel.writeArray(getBlerts() != null ? getBlerts().toArray() : null);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		// The class loader lets Parcel resolve FSObject_Blert entries. The raw list is assigned
		// unchecked, and null entries come back as null.
		mBlerts = contents.readArrayList(FSObject_Blert.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_BlertArray>
	 */
	public static final Parcelable.Creator<FSResponse_BlertArray> CREATOR
	 = new Parcelable.Creator<FSResponse_BlertArray>() {
		public FSResponse_BlertArray createFromParcel(Parcel contents) {
			return new FSResponse_BlertArray(contents);
		}

		public FSResponse_BlertArray[] newArray(int size) {
	        return new FSResponse_BlertArray[size];
	    }
	};
}
