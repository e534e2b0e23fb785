/*
 * Parses a response envelope whose "result" object may hold an "email" object, and carries the
 * parsed response across processes as a Parcelable. The base class gets the first try at each key;
 * this class claims only "result", reads its "email" into an FSObject_Email and skips any other
 * key inside it. Parceling writes the base fields first and the email after them, and
 * readFromParcel reads them back in that same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * {
 *    "result": {
 *       "email": {"subject": str, "body": str}
 *    }
 * }
 */
public class FSResponse_Email extends FSResponse implements Parcelable {

	protected FSObject_Email mEmail;

	public FSResponse_Email(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if (super.getJsonAttribute(reader, name)) {
			return true;
		} else if (name.equals("result")) {
			// A "result" that is not an object, such as null, a string or an array, is skipped
			// whole and leaves mEmail null.
			if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while (reader.hasNext()) {
					// a null email leaves mEmail null; other keys are skipped
					if (reader.nextName().equals("email") && reader.peek() != JsonToken.NULL) {
						mEmail = new FSObject_Email(reader);
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		} else {
			return false;
		}
		return true;
	}

	public FSObject_Email getEmail() {
		return mEmail;
	}

	/**
	 * Goes through readFromParcel so the base fields are read before the email, matching the order
	 * writeToParcel uses.
	 */
	public FSResponse_Email(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<FSResponse_Email> CREATOR = new Parcelable.Creator<FSResponse_Email>() {
		public FSResponse_Email createFromParcel(Parcel in) {
			return new FSResponse_Email(in);
		}

		public FSResponse_Email[] newArray(int size) {
			return new FSResponse_Email[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// writeParcelable also accepts a null mEmail, so a response without an email still
		// parcels, and readParcelable gives null back for it.
		out.writeParcelable(mEmail, flags);
	}

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mEmail = in.readParcelable(FSObject_Email.class.getClassLoader());
	}
}
