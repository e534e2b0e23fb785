/*
 * Extends the basic server reply with a result array of activities and a count of new activities.
 * Parsing runs through the FSResponse constructor loop, which passes result to the override here.
 * Each array element is an object whose activity member becomes one list entry. The parcel format
 * appends the list and the count after the fields written by FSResponse.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_ActivityArray extends FSResponse implements Parcelable {

    //
    // JSON Members.
    //
    protected ArrayList<FSObject_Activity> mActivitys;
    protected int mNewActivities;



    //
    // JSON Parsing
    //

    public FSResponse_ActivityArray(JsonReader reader) throws IOException {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        if (super.getJsonAttribute(reader,name)) {
            return true;
        } else if (name.equals("result")) {
            reader.beginArray();
            // A fresh list replaces any earlier one, so a repeated result key keeps only the last
            // array.
            mActivitys = new ArrayList<FSObject_Activity>();
            while (reader.hasNext()) {
                // If an element has no activity member, null is still appended, so list positions
                // stay aligned with the array. Other members are skipped, and a repeated activity
                // member keeps the last one.
                FSObject_Activity activity = null;
                reader.beginObject();
                while (reader.hasNext()) {
                    if (reader.nextName().equals("activity")) {
                        activity = new FSObject_Activity(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                mActivitys.add(activity);
            }
            // The new-activity count defaults to the parsed size, including any null entries; e.g.
            // a result of three elements gives 3 even if one of them lacked an activity.
            mNewActivities = mActivitys.size();
            reader.endArray();
        } else {
            return false;
        }
        return true;
    }



    //
    // Constructors
    //

    public FSResponse_ActivityArray() {
        super();
        mActivitys = new ArrayList<FSObject_Activity>();
        mNewActivities = 0;
    }

    public FSResponse_ActivityArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Activity> activitys, int newActivities) {
        // super() creates an empty metadata object, which the argument then replaces; the message
        // stays null.
        super();
        mError = error;
        mMetadata = metadata;
        mActivitys = activitys;
        mNewActivities = newActivities;
    }

    /**
     * The activity list is shared with the source, not copied.
     */
    public FSResponse_ActivityArray(FSResponse_ActivityArray response) {
        super(response);
        mActivitys = response.getActivitys();
        mNewActivities = response.getNewActivities();
    }



    //
    // Parcelable Implementation
    //

    public FSResponse_ActivityArray(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<FSResponse_ActivityArray> CREATOR = new Parcelable.Creator<FSResponse_ActivityArray>() {
        public FSResponse_ActivityArray createFromParcel(Parcel in) {
            return new FSResponse_ActivityArray(in);
        }

        public FSResponse_ActivityArray[] newArray(int size) {
            return new FSResponse_ActivityArray[size];
        }
    };



    /**
     * Getters
     */
    public ArrayList<FSObject_Activity> getActivitys() {return mActivitys;}
    public int getNewActivities() {return mNewActivities;}
    public void setNewActivities(int newActivities) {mNewActivities = newActivities;}



    /**
     * Parcelable Interface Methods
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeArray(getActivitys() != null ? getActivitys().toArray() : null);
        dest.writeInt(mNewActivities);
    }

    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mActivitys = in.readArrayList(FSObject_Activity.class.getClassLoader());
        mNewActivities = in.readInt();
    }
}
