package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * {
 *    "result": {
 *       "comment": {object}
 *    }
 * }
 */
public class FSResponse_Comment extends FSResponse implements Parcelable {
	/**
	 * Protected Members
	*/
	protected FSObject_Comment mComment;

	/**
	 * Constructor: FSResponse_Comment: JSON
	 * @param reader
	 *   : reader positioned on the response object
	 */
	public FSResponse_Comment(JsonReader reader) throws IOException { super(reader); }

	/**
	 * Method: getJsonAttribute()
	 *   : construct a comment from the JSON
	*/
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		// The base class handles its names first. Only "result" is claimed here, and other names
		// return false.
		if(!super.getJsonAttribute(reader, name)) {
			if(name.equals("result")) {
				// "result" must be an object. Read errors inside it propagate to the caller, since
				// nothing here catches them.
				reader.beginObject();
				while(reader.hasNext()) {
					name = reader.nextName();
					// A repeated "comment" key replaces the earlier one. If "comment" is absent,
					// mComment stays as it was.
					if(name.equals("comment")) mComment = new FSObject_Comment(reader);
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
	public FSResponse_Comment() { mComment = new FSObject_Comment(); }

	/**
	 * Constructor: FSResponse_Comment: arguments
	 * @param arguments required to construct object
	 *   : FSResponse_Error error
	 *   : FSResponse_Metadata
	 *   : FSObject_Comment comment
	*/
	public FSResponse_Comment(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Comment comment) {
		mError = error;
		mMetadata = metadata;
		mComment = comment;
	}

	/**
	 * Constructor: FSResponse_Comment: copy
	 * @param object
	 *   : an aggregate object to be copied into this local object
	 */
	public FSResponse_Comment(FSResponse_Comment object) {
		super(object);
		// This is a shallow copy; the comment instance is shared with the source.
		mComment = object.getComment();
	}

	/**
	 * Constructor: FSResponse_Comment: parcel
	 * @param contents
	 *   : stored parcel of contents
	 */
	public FSResponse_Comment(Parcel contents) { readFromParcel(contents); }

	/**
	 * Getter(FSObject_Comment)
	 *   : comment
	 */
	public FSObject_Comment getComment() { return mComment; }

	/**
	 * Parcel methods
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Same order as readFromParcel: base fields first, then the comment.
		parcel.writeParcelable(getComment(), flags);
	}

	@Override
	public void readFromParcel(Parcel contents) {
		super.readFromParcel(contents);
		// The FSObject_Comment loader lets Parcel resolve the class written by writeParcelable.
		mComment = contents.readParcelable(FSObject_Comment.class.getClassLoader());
	}

	/**
	 * Static Parcelable.Creator<FSResponse_Comment>
	 */
	public static final Parcelable.Creator<FSResponse_Comment> CREATOR
	 = new Parcelable.Creator<FSResponse_Comment>() {
		public FSResponse_Comment createFromParcel(Parcel contents) {
			return new FSResponse_Comment(contents);
		}

		public FSResponse_Comment[] newArray(int size) {
	        return new FSResponse_Comment[size];
	    }
	};
}
