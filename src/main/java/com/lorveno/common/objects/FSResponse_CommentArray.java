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
 *          "comment": {object}
 *       },
 *       {
 *          "comment": {object}
 *       }
 *    ]
 * }
 */
public class FSResponse_CommentArray extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected ArrayList<FSObject_Comment> mComments;

	/**
	 * Constructor: FSResponse_CommentArray: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_CommentArray(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a list of comments from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// Names the base class handles never reach here. Only "result" is claimed, and the rest
		// return false.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// The comment list is built only for an array. For any other token mComments keeps
				// its previous value.
				if(reader.peek() == JsonToken.BEGIN_ARRAY) {
					reader.beginArray();
					// A new list per "result"; a repeated "result" discards the earlier list.
					mComments = new ArrayList<FSObject_Comment>();
					FSObject_Comment comment;
					while(reader.hasNext()){
						// Reset each time so an element without a leading "comment" key adds null,
						// not the previous comment.
						comment = null;
						reader.beginObject();
						// Keys other than "comment" are skipped.
						while(reader.hasNext()) {
							name = reader.nextName();
							if(name.equals("comment")) comment = new FSObject_Comment(reader);
							else reader.skipValue();
						}
						reader.endObject();
						// Null entries stay in the list, so its indexes line up with the JSON
						// array.
						mComments.add(comment);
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
	public FSResponse_CommentArray() { mComments = new ArrayList<FSObject_Comment>(); }

	/**
	 * Constructor: FSResponse_CommentArray: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : ArrayList<FSObject_Comment> comments
	*/
	public FSResponse_CommentArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Comment> comments) {
		mError = error;
		mMetadata = metadata;
		mComments = comments;
	}

	/**
	 * Constructor: FSResponse_CommentArray: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_CommentArray(FSResponse_CommentArray object) {
		super(object);
		// This is a shallow copy; both responses hold the same list object.
		mComments = object.getComments();
	}

	/**
	 * Constructor: FSResponse_CommentArray: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_CommentArray(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(ArrayList<FSObject_Comment>)
	 *   : comments
	 */
	public ArrayList<FSObject_Comment> getComments() { return mComments; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// A null list reads back as null. Base fields are written first to match readFromParcel.
		parcel.writeArray(getComments() != null ? getComments().toArray() : null);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		// The FSObject_Comment loader is needed to rebuild the elements. The raw list is assigned
		// unchecked, and entries may be null.
		mComments = contents.readArrayList(FSObject_Comment.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_CommentArray>
	 */
	public static final Parcelable.Creator<FSResponse_CommentArray> CREATOR
	 = new Parcelable.Creator<FSResponse_CommentArray>() {
		public FSResponse_CommentArray createFromParcel(Parcel contents) {
			return new FSResponse_CommentArray(contents);
		}

		public FSResponse_CommentArray[] newArray(int size) {
	        return new FSResponse_CommentArray[size];
	    }
	};
}
