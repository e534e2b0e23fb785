/*
 * Wraps a server reply as three optional parts (error, metadata and message), parsed from a
 * top-level JSON object and carried across components as a Parcelable. The reader constructor
 * walks the object and hands every name to getJsonAttribute. Subclasses override getJsonAttribute
 * to add their own payload keys, and names that nothing claims are skipped.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse extends FSObjectClass implements Parcelable {

    //
    // JSON Members.
    //
    protected FSResponse_Error mError;
    protected FSResponse_Metadata mMetadata;
    protected FSResponse_Message mMessage;


    //
    // JSON Parsing
    //

    public FSResponse(JsonReader reader) throws IOException {
        // getJsonAttribute is called from inside this constructor, so a subclass override runs
        // before the subclass's own constructor body. Fields it sets must have no initializers,
        // because those run after this constructor returns and would overwrite the parsed values.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Skipping unclaimed values keeps the reader positioned on the next name, so unknown
            // keys of any shape are tolerated.
            if (!getJsonAttribute(reader,name)) {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        if (name.equals("metadata")) {
            mMetadata = new FSResponse_Metadata(reader);
        } else if (name.equals("error")) {
            mError = new FSResponse_Error(reader);
        } else if (name.equals("message")) {
            mMessage = new FSResponse_Message(reader);
        } else {
            return false;
        }
        return true;
    }


    //
    // Constructors
    //

    public FSResponse() {
        // Only metadata gets an empty default object here; error and message stay null.
        mError = null;
        mMetadata = new FSResponse_Metadata();
        mMessage = null;
    }

    public FSResponse(FSResponse_Error error, FSResponse_Metadata metadata, FSResponse_Message message) {
        mError = error;
        mMetadata = metadata;
        mMessage = message;
    }

    public FSResponse(FSResponse response) {
        mError = response.getError();
        mMetadata = response.getMetadata();
        mMessage = response.getMessage();
    }



    //
    // Parcelable Implementation
    //

    public FSResponse(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<FSResponse> CREATOR = new Parcelable.Creator<FSResponse>() {
        public FSResponse createFromParcel(Parcel in) {
            return new FSResponse(in);
        }

        public FSResponse[] newArray(int size) {
            return new FSResponse[size];
        }
    };



    /**
     * Getters
     */
    public FSResponse_Error getError() {return mError;}
    public FSResponse_Metadata getMetadata() {return mMetadata;}
    public FSResponse_Message getMessage() {return mMessage;}



    /**
     * Parcelable Interface Methods
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each part's class and accepts null, so absent parts come back as
        // null. The order must match readFromParcel.
        dest.writeParcelable(getError(), flags);
        dest.writeParcelable(getMetadata(), flags);
        dest.writeParcelable(getMessage(), flags);
    }

    public void readFromParcel(Parcel in) {
        mError = in.readParcelable(FSResponse_Error.class.getClassLoader());
        mMetadata = in.readParcelable(FSResponse_Metadata.class.getClassLoader());
        mMessage = in.readParcelable(FSResponse_Message.class.getClassLoader());
    }
}
