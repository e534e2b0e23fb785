/*
 * Adds a set of counters, plus a flag marking whether they were refreshed, to a named base object.
 * The counts come from JSON through the attribute callback or can be replaced in one step from a
 * response metadata object, which is the only path shown that sets the flag. Writing, copying and
 * parcelling carry all five counts and the flag in the same field order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_HasBlerts extends FSObject_Name implements Parcelable {
    
    /**
     * Each count defaults to 0 and is overwritten only by JSON, the full constructor,
     * setCountParamsFromMetadata or unparcelling.
     */
    protected int       mBlertsCount;
    protected int       mBlertsCompleteCount;
    protected int       mBlertsWithIntelCount;
    protected int       mBlertsWithSharedLocationCount;
    protected int       mFollowersCount;
    
    /**
     * Set to true only by setCountParamsFromMetadata; JSON parsing leaves it unchanged, so it is
     * false for an object built from JSON alone.
     */
    protected boolean   mAreValuesUpdated;
    
    public FSObject_HasBlerts(JsonReader jsonReader) throws IOException {
        super(jsonReader);
    }
    
    @Override
    public boolean getJsonAttribute(JsonReader jsonReader, String name) throws IOException {
        // Names the base class leaves unhandled are matched against the count keys; unknown names
        // return false so the caller can deal with them.
        if (!super.getJsonAttribute(jsonReader, name)) {
            if (name.equals("blerts_count")) {
                mBlertsCount = intFromReader(jsonReader);
            } else if (name.equals("blerts_complete_count")) {
                mBlertsCompleteCount = intFromReader(jsonReader);
            } else if (name.equals("blerts_with_intel_count")) {
                mBlertsWithIntelCount = intFromReader(jsonReader);
            } else if (name.equals("blerts_with_shared_locations_count")) {
                mBlertsWithSharedLocationCount = intFromReader(jsonReader);
            } else if (name.equals("followers_count")) {
                mFollowersCount = intFromReader(jsonReader);
            } else {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void writeJsonAttributes(JsonWriter jsonWriter) throws IOException {
        // The base attributes are written first, then the name and the five count keys.
        super.writeJsonAttributes(jsonWriter);
        jsonWriter.name("name").value(mName);
        jsonWriter.name("blerts_count").value(mBlertsCount);
        jsonWriter.name("blerts_complete_count").value(mBlertsCompleteCount);
        jsonWriter.name("blerts_with_intel_count").value(mBlertsWithIntelCount);
        jsonWriter.name("blerts_with_shared_locations_count").value(mBlertsWithSharedLocationCount);
        jsonWriter.name("followers_count").value(mFollowersCount);
    }
    
    // ----------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------
    public FSObject_HasBlerts() {
        mBlertsCount = 0;
        mBlertsCompleteCount = 0;
        mBlertsWithIntelCount = 0;
        mBlertsWithSharedLocationCount = 0;
        mFollowersCount = 0;
        
        mAreValuesUpdated = false;
    }
    
    public FSObject_HasBlerts(int id,
                              String name,
                              int blertsCount,
                              int blertsCompleteCount,
                              int blertsWithIntelCount,
                              int blertsWithSharedLocationCount,
                              int followersCount) {
        // The blerts count is passed on to the base constructor as its third argument and also
        // stored in this class's own count field.
        super(id, name, blertsCount);
        mBlertsCount = blertsCount;
        mBlertsCompleteCount = blertsCompleteCount;
        mBlertsWithIntelCount = blertsWithIntelCount;
        mBlertsWithSharedLocationCount = blertsWithSharedLocationCount;
        mFollowersCount = followersCount;
        
        mAreValuesUpdated = false;
    }
    
    // ----------------------------------------------------------------------------------------
    // Copy Object
    // ----------------------------------------------------------------------------------------
    public FSObject_HasBlerts(FSObject_HasBlerts object) {
        // Copies the counters and also the updated flag, so a copy of a refreshed object still
        // reports that it was refreshed.
        super(object);
        mFollowersCount = object.getFollowersCount();
        mBlertsCount = object.getBlertsCount();
        mBlertsCompleteCount = object.getBlertsCompleteCount();
        mBlertsWithIntelCount = object.getBlertsWithIntelCount();
        mBlertsWithSharedLocationCount = object.getBlertsWithSharedLocationCount();
        mAreValuesUpdated = object.getAreValuesUpdated();
    }
    
    // ----------------------------------------------------------------------------------------
    // Parcelable Interface and Related Methods
    // ----------------------------------------------------------------------------------------
    public static final Parcelable.Creator<FSObject_HasBlerts> CREATOR
            = new Parcelable.Creator<FSObject_HasBlerts>() {
        public FSObject_HasBlerts createFromParcel(Parcel in) {
            return new FSObject_HasBlerts(in);
        }
        
        public FSObject_HasBlerts[] newArray(int size) {
            return new FSObject_HasBlerts[size];
        }
    };
    
    public FSObject_HasBlerts(Parcel in) {
        readFromParcel(in);
    }
    
    public int describeContents() {
        return 0;
    }

    public int getBlertsCount() {
        return mBlertsCount;
    }

    public int getBlertsCompleteCount() {
        return mBlertsCompleteCount;
    }

    public int getBlertsWithIntelCount() {
        return mBlertsWithIntelCount;
    }

    public int getBlertsWithSharedLocationCount() {
        return mBlertsWithSharedLocationCount;
    }

    public int getFollowersCount() {
        return mFollowersCount;
    }
    
    public void setFollowersCount(int followersCount) {
        mFollowersCount = followersCount;
    }
    
    public boolean getAreValuesUpdated() {
        return mAreValuesUpdated;
    }
    
    /**
     * Replaces all five counts at once from the metadata and marks the values as updated; the
     * metadata argument must not be null.
     */
    public void setCountParamsFromMetadata(FSResponse_Metadata metadata) {
        mBlertsCount = metadata.getBlertsCount();
        mBlertsCompleteCount = metadata.getBlertsCompleteCount();
        mBlertsWithIntelCount = metadata.getBlertsWithIntelCount();
        mBlertsWithSharedLocationCount = metadata.getBlertsWithSharedLocationsCount();
        mFollowersCount = metadata.getFollowersCount();
        
        mAreValuesUpdated = true;
    }

    /**
     * After the base fields come the five counts in declaration order, then the flag;
     * readFromParcel reads the same sequence.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        
        out.writeInt(getBlertsCount());
        out.writeInt(getBlertsCompleteCount());
        out.writeInt(getBlertsWithIntelCount());
        out.writeInt(getBlertsWithSharedLocationCount());
        out.writeInt(getFollowersCount());
        // The boolean is stored as an int, 1 for true and 0 for false, and read back by comparing
        // with 1.
        out.writeInt((getAreValuesUpdated()) ? 1 : 0);
    }
    
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        
        mBlertsCount = in.readInt();
        mBlertsCompleteCount = in.readInt();
        mBlertsWithIntelCount = in.readInt();
        mBlertsWithSharedLocationCount = in.readInt();
        mFollowersCount = in.readInt();
        mAreValuesUpdated = (in.readInt() == 1);
    }
}
