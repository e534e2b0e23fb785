package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * {
 *    "result": {
 *       "flag": {object}
 *    }
 * }
 */
public class FSResponse_Flag extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected FSObject_Flag mFlag;

	/**
	 * Constructor: FSResponse_Flag: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_Flag(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a flag from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// The base class is asked first. Only "result" is handled here, and any other name returns
		// false to the caller.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// "result" must be an object. Nothing here catches read errors, so they propagate.
				reader.beginObject();
				while(reader.hasNext()) {
					name = reader.nextName();
					// A repeated "flag" key replaces the earlier one. Without it, mFlag keeps its
					// prior value.
					if(name.equals("flag")) mFlag = new FSObject_Flag(reader);
					else reader.skipValue();
				}
				reader.endObject();
			}
			else return false;
		}

		// Also true when the base class consumed the name.
		return true;
	}

	/**
	 * Constructor
	*/
	public FSResponse_Flag() { mFlag = new FSObject_Flag(); }

	/**
	 * Constructor: FSResponse_Flag: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : FSObject_Flag flag
	*/
	public FSResponse_Flag(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Flag flag) {
		mError = error;
		mMetadata = metadata;
		mFlag = flag;
	}

	/**
	 * Constructor: FSResponse_Flag: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_Flag(FSResponse_Flag object) {
		super(object);
		// This is a shallow copy; the flag instance is shared with the source.
		mFlag = object.getFlag();
	}

	/**
	 * Constructor: FSResponse_Flag: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_Flag(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(FSObject_Flag)
	 *   : flag
	 */
	public FSObject_Flag getFlag() { return mFlag; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Written after the base fields; readFromParcel reads in the same order.
		parcel.writeParcelable(getFlag(), flags);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		mFlag = contents.readParcelable(FSObject_User.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_Flag>
	 */
	public static final Parcelable.Creator<FSResponse_Flag> CREATOR
	 = new Parcelable.Creator<FSResponse_Flag>() {
		public FSResponse_Flag createFromParcel(Parcel contents) {
			return new FSResponse_Flag(contents);
		}

		public FSResponse_Flag[] newArray(int size) {
	        return new FSResponse_Flag[size];
	    }
	};
}
