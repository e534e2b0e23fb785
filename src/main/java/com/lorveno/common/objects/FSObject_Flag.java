/*
 * Holds a flag record that carries only an integer blert id on top of the base id. It reads that
 * id from JSON through the base attribute callback, writes it back under the same key, and adds it
 * after the base fields in its Parcel form.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Flag extends FSObject implements Parcelable {
    
    protected int       mBlertId;
    
    public FSObject_Flag(JsonReader jsonReader) throws IOException {
        super(jsonReader);
    }
    
    @Override
    public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
        // Only "blert_id" is handled here; any other name the base class did not take makes this
        // return false.
        if (!super.getJsonAttribute(jsonReader, name)) {
            if (name.equals("blert_id")) {
                mBlertId = intFromReader(jsonReader);
            } else {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void writeJsonAttributes(JsonWriter jsonWriter) throws IOException {
        super.writeJsonAttributes(jsonWriter);
        // The key matches the one read in getJsonAttribute, so output from this writer parses back
        // into the same blert id.
        jsonWriter.name("blert_id").value(mBlertId);
    }

    // ----------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------
    public FSObject_Flag() {
        mBlertId = 0;
    }
    
    /**
     * Sets the inherited id field directly instead of going through a base constructor.
     */
    public FSObject_Flag(int id, int blertId) {
        mId = id;
        mBlertId = blertId;
    }
    
    // ----------------------------------------------------------------------------------------
    // Copy Object
    // ----------------------------------------------------------------------------------------
    public FSObject_Flag(FSObject_Flag object) {
        // The base copy constructor copies the shared fields first, and the one extra int is
        // copied after it.
        super(object);
        mBlertId = object.getBlertId();
    }
    
    // ----------------------------------------------------------------------------------------
    // Parcelable Interface and Related Methods
    // ----------------------------------------------------------------------------------------
    public static final Parcelable.Creator<FSObject_Flag> CREATOR
            = new Parcelable.Creator<FSObject_Flag>() {
        public FSObject_Flag createFromParcel(Parcel in) {
            return new FSObject_Flag(in);
        }
        
        public FSObject_Flag[] newArray(int size) {
            return new FSObject_Flag[size];
        }
    };
    
    public FSObject_Flag(Parcel in) {
        readFromParcel(in);
    }
    
    public int describeContents() {
        return 0;
    }

    public int getBlertId() {
        return mBlertId;
    }

    /**
     * The blert id goes after the base fields; readFromParcel reads it back in the same position.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        
        out.writeInt(getBlertId());
    }
    
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        
        mBlertId = in.readInt();
    }
}
