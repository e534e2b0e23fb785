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
 *          "channel": {object}
 *       },
 *       {
 *          "channel": {object}
 *       }
 *    ]
 * }
 */
public class FSResponse_ChannelArray extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected ArrayList<FSObject_Channel> mChannels;

	/**
	 * Constructor: FSResponse_ChannelArray: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_ChannelArray(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a list of channels from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// The base class gets each name first. Only "result" is claimed here, and unmatched names
		// return false to the caller.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// The channel list is built only when "result" is an array. Otherwise mChannels
				// keeps whatever it held.
				if(reader.peek() == JsonToken.BEGIN_ARRAY) {
					reader.beginArray();
					// A fresh list, so a second "result" array replaces rather than extends the
					// first.
					mChannels = new ArrayList<FSObject_Channel>();
					FSObject_Channel channel;
					while(reader.hasNext()){
						// Cleared per element so that an element whose key is not "channel" adds
						// null instead of repeating the last channel.
						channel = null;
						reader.beginObject();
						// Keys other than "channel" are skipped.
						while(reader.hasNext()) {
							name = reader.nextName();
							if(name.equals("channel")) channel = new FSObject_Channel(reader);
							else reader.skipValue();
						}
						reader.endObject();
						// Nulls are added too, keeping list indexes aligned with the JSON array.
						mChannels.add(channel);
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
	public FSResponse_ChannelArray() { mChannels = new ArrayList<FSObject_Channel>(); }

	/**
	 * Constructor: FSResponse_ChannelArray: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : ArrayList<FSObject_Channel> channels
	*/
	public FSResponse_ChannelArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Channel> channels) {
		mError = error;
		mMetadata = metadata;
		mChannels = channels;
	}

	/**
	 * Constructor: FSResponse_ChannelArray: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_ChannelArray(FSResponse_ChannelArray object) {
		super(object);
		// This is a shallow copy, so the list instance is shared with the source response.
		mChannels = object.getChannels();
	}

	/**
	 * Constructor: FSResponse_ChannelArray: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_ChannelArray(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(ArrayList<FSObject_Channel>)
	 *   : channels
	 */
	public ArrayList<FSObject_Channel> getChannels() { return mChannels; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// A null list reads back as null. Base fields go first, then the array, matching
		// readFromParcel.
		parcel.writeArray(getChannels() != null ? getChannels().toArray() : null);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		// The FSObject_Channel loader is needed to resolve the channel class; the list is assigned
		// unchecked and may hold nulls.
		mChannels = contents.readArrayList(FSObject_Channel.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_ChannelArray>
	 */
	public static final Parcelable.Creator<FSResponse_ChannelArray> CREATOR
	 = new Parcelable.Creator<FSResponse_ChannelArray>() {
		public FSResponse_ChannelArray createFromParcel(Parcel contents) {
			return new FSResponse_ChannelArray(contents);
		}

		public FSResponse_ChannelArray[] newArray(int size) {
	        return new FSResponse_ChannelArray[size];
	    }
	};
}
