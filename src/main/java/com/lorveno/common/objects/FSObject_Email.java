/*
 * Holds a server-composed e-mail, read from JSON and passed on as a Parcelable. It extends
 * FSObjectClass, not FSObject, so it carries no id and equality is by reference.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * An e-mail the server composed for sharing: {"subject": str, "body": str (HTML)}.
 */
public class FSObject_Email extends FSObjectClass implements Parcelable {

	/**
	 * No initializers: getJsonAttribute sets these inside super(reader), and a JSON null object
	 * leaves both null.
	 */
	protected String mSubject;
	protected String mBody;

	public FSObject_Email(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if (super.getJsonAttribute(reader, name)) {
			return true;
		} else if (name.equals("subject")) {
			mSubject = stringFromReader(reader);
		} else if (name.equals("body")) {
			mBody = stringFromReader(reader);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void writeJsonAttributes(JsonWriter writer) throws IOException {
		super.writeJsonAttributes(writer);
		// A null field is written as JSON null.
		writer.name("subject").value(mSubject);
		writer.name("body").value(mBody);
	}

	public String getSubject() {
		return mSubject;
	}

	public String getBody() {
		return mBody;
	}

	public FSObject_Email(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<FSObject_Email> CREATOR = new Parcelable.Creator<FSObject_Email>() {
		public FSObject_Email createFromParcel(Parcel in) {
			return new FSObject_Email(in);
		}

		public FSObject_Email[] newArray(int size) {
			return new FSObject_Email[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order subject then body must match readFromParcel.
		out.writeString(mSubject);
		out.writeString(mBody);
	}

	public void readFromParcel(Parcel in) {
		mSubject = in.readString();
		mBody = in.readString();
	}
}
