package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * {
 *    "result": {
 *       "conversation": {object}
 *    }
 * }
 */
public class FSResponse_Conversation extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected FSObject_Conversation mConversation;

	/**
	 * Constructor: FSResponse_Conversation: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_Conversation(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a conversation from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// The base class gets first claim on the name. Only "result" is handled here, and any
		// other name returns false, leaving it to the caller.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// "result" must be an object. Read errors inside it are not caught and reach the
				// caller.
				reader.beginObject();
				while(reader.hasNext()) {
					name = reader.nextName();
					// A duplicate "conversation" key overwrites the earlier one. If it is absent,
					// mConversation keeps its prior value.
					if(name.equals("conversation")) mConversation = new FSObject_Conversation(reader);
					else reader.skipValue();
				}
				reader.endObject();
			}
			else return false;
		}

		// True also covers names consumed by the base class.
		return true;
	}

	/**
	 * Constructor
	*/
	public FSResponse_Conversation() { mConversation = new FSObject_Conversation(); }

	/**
	 * Constructor: FSResponse_Conversation: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : FSObject_Conversation conversation
	*/
	public FSResponse_Conversation(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Conversation conversation) {
		mError = error;
		mMetadata = metadata;
		mConversation = conversation;
	}

	/**
	 * Constructor: FSResponse_Conversation: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_Conversation(FSResponse_Conversation object) {
		super(object);
		// This is a shallow copy, so the conversation instance is shared.
		mConversation = object.getConversation();
	}

	/**
	 * Constructor: FSResponse_Conversation: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_Conversation(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(FSObject_Conversation)
	 *   : conversation
	 */
	public FSObject_Conversation getConversation() { return mConversation; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Must stay after the base fields, mirroring readFromParcel.
		parcel.writeParcelable(getConversation(), flags);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		// The FSObject_Conversation loader resolves the class recorded by writeParcelable.
		mConversation = contents.readParcelable(FSObject_Conversation.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_Conversation>
	 */
	public static final Parcelable.Creator<FSResponse_Conversation> CREATOR
	 = new Parcelable.Creator<FSResponse_Conversation>() {
		public FSResponse_Conversation createFromParcel(Parcel contents) {
			return new FSResponse_Conversation(contents);
		}

		public FSResponse_Conversation[] newArray(int size) {
	        return new FSResponse_Conversation[size];
	    }
	};
}
