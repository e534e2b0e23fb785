package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * The "message" of a response envelope: {"title": str, "description": str}, the same shape as an
 * error, a notice the server sends along with a successful answer (shown by
 * FSMessageController.displayMessage).
 */
public class FSResponse_Message extends FSResponse_Error {

	public FSResponse_Message(JsonReader reader) throws IOException {
		super(reader);
	}

	public FSResponse_Message(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<FSResponse_Message> CREATOR = new Parcelable.Creator<FSResponse_Message>() {
		public FSResponse_Message createFromParcel(Parcel in) {
			return new FSResponse_Message(in);
		}

		public FSResponse_Message[] newArray(int size) {
			return new FSResponse_Message[size];
		}
	};
}
