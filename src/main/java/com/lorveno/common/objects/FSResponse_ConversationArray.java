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
 *          "conversation": {object}
 *       },
 *       {
 *          "conversation": {object}
 *       }
 *    ]
 * }
 */
public class FSResponse_ConversationArray extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected ArrayList<FSObject_Conversation> mConversations;

	/**
	 * Constructor: FSResponse_ConversationArray: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_ConversationArray(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a list of conversations from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// The base class handles its own names first. Only "result" is claimed here, and unmatched
		// names return false so the caller can deal with them.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// The list is rebuilt only when "result" is an array. Otherwise mConversations
				// keeps its previous value.
				if(reader.peek() == JsonToken.BEGIN_ARRAY) {
					reader.beginArray();
					// A fresh list, so a second "result" array replaces the first instead of
					// appending.
					mConversations = new ArrayList<FSObject_Conversation>();
					FSObject_Conversation conversation;
					while(reader.hasNext()){
						// Reset per element so that an element whose key is not "conversation"
						// adds null, not the prior conversation.
						conversation = null;
						reader.beginObject();
						// Keys other than "conversation" are skipped.
						while(reader.hasNext()) {
							name = reader.nextName();
							if(name.equals("conversation")) conversation = new FSObject_Conversation(reader);
							else reader.skipValue();
						}
						reader.endObject();
						// Null entries are kept, preserving one list slot per JSON array element.
						mConversations.add(conversation);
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
	public FSResponse_ConversationArray() { mConversations = new ArrayList<FSObject_Conversation>(); }

	/**
	 * Constructor: FSResponse_ConversationArray: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : ArrayList<FSObject_Conversation> conversations
	*/
	public FSResponse_ConversationArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Conversation> conversations) {
		mError = error;
		mMetadata = metadata;
		mConversations = conversations;
	}

	/**
	 * Constructor: FSResponse_ConversationArray: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_ConversationArray(FSResponse_ConversationArray object) {
		super(object);
		// This is a shallow copy; the list is shared between the two responses.
		mConversations = object.getConversations();
	}

	/**
	 * Constructor: FSResponse_ConversationArray: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_ConversationArray(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(ArrayList<FSObject_Conversation>)
	 *   : conversations
	 */
	public ArrayList<FSObject_Conversation> getConversations() { return mConversations; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// A null list reads back as null. Base fields are written first, matching
		// readFromParcel.
		parcel.writeArray(getConversations() != null ? getConversations().toArray() : null);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		// The FSObject_Conversation loader is needed to resolve the elements. The list is assigned
		// unchecked and may contain nulls.
		mConversations = contents.readArrayList(FSObject_Conversation.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_ConversationArray>
	 */
	public static final Parcelable.Creator<FSResponse_ConversationArray> CREATOR
	 = new Parcelable.Creator<FSResponse_ConversationArray>() {
		public FSResponse_ConversationArray createFromParcel(Parcel contents) {
			return new FSResponse_ConversationArray(contents);
		}

		public FSResponse_ConversationArray[] newArray(int size) {
	        return new FSResponse_ConversationArray[size];
	    }
	};
}
