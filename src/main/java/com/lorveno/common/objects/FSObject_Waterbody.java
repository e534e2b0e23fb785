/*
 * Describes a body of water by its state, secondary text and latitude/longitude pair, on top of
 * inherited name, id and blert count fields, and converts it to and from JSON and Android parcels.
 * getJsonAttribute lets the superclass claim names first and then fills the four local fields.
 * writeJsonAttributes writes those fields back under the same names, and the parcel methods extend
 * the superclass record in a fixed order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Waterbody extends FSObject_HasBlerts implements Parcelable {

    //
    // JSON Members
    //
    protected String mState;
    protected String mSecondaryText;
    protected double mLatitude;
    protected double mLongitude;



    //
    // JSON Parsing
    //

    public FSObject_Waterbody(JsonReader reader) throws IOException {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        // Any name not claimed by the superclass or by one of the four branches returns false
        // without consuming its value.
        if (super.getJsonAttribute(reader, name)) return true;
        else if (name.equals("latitude")) mLatitude = doubleFromReader(reader);
        else if (name.equals("longitude")) mLongitude = doubleFromReader(reader);
        else if (name.equals("state")) mState = stringFromReader(reader);
        else if (name.equals("secondary_text")) mSecondaryText = stringFromReader(reader);
        else return false;
        return true;
    }

    @Override
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        super.writeJsonAttributes(writer);
        // Coordinates are always written, so an unlocated waterbody goes out as 0, 0. JsonWriter
        // rejects NaN and infinite doubles unless it is lenient.
        writer.name("latitude").value(mLatitude);
        writer.name("longitude").value(mLongitude);
        writer.name("state").value(mState);
        writer.name("secondary_text").value(mSecondaryText);
    }

    //
    // Constructors
    //

    public FSObject_Waterbody() {
        mState = null;
        mSecondaryText = null;
        mLatitude = 0;
        mLongitude = 0;
    }

    /**
     * Sets the inherited id, name and blert count directly rather than through a superclass
     * constructor.
     */
    public FSObject_Waterbody(int id, String name, String state, double latitude, double longitude, int blertCount, String secondaryText) {
        mId = id;
        mName = name;
        mState = state;
        mLatitude = latitude;
        mLongitude = longitude;
        mBlertCount = blertCount;
        mSecondaryText = secondaryText;
    }

    /**
     * Copies the inherited fields through the superclass copy constructor, then the local ones;
     * the strings are shared and the doubles are copied by value.
     */
    public FSObject_Waterbody(FSObject_Waterbody waterbody) {
        super(waterbody);
        mState = waterbody.getState();
        mSecondaryText = waterbody.getSecondaryText();
        mLatitude = waterbody.getLatitude();
        mLongitude = waterbody.getLongitude();
    }



    //
    // Parcelable Implementation
    //

    public FSObject_Waterbody(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<FSObject_Waterbody> CREATOR = new Parcelable.Creator<FSObject_Waterbody>() {
        public FSObject_Waterbody createFromParcel(Parcel in) {
            return new FSObject_Waterbody(in);
        }

        public FSObject_Waterbody[] newArray(int size) {
            return new FSObject_Waterbody[size];
        }
    };



    //
    // Convenience Constructors
    //

    public FSObject_Waterbody(String waterbodyName) {
        // Builds a name-only waterbody: id 0, no state or secondary text, and coordinates 0, 0,
        // which cannot be told apart by position from one actually located at 0, 0.
        mState = null;
        mSecondaryText = null;
        mLatitude = 0;
        mLongitude = 0;
        mName = waterbodyName;
        mId = 0;
    }



    /**
     * Getters
     */
    public String getState() {return mState;}
    public String getSecondaryText() {return mSecondaryText;}
    public double getLatitude() {return mLatitude;}
    public double getLongitude() {return mLongitude;}



    /**
     * Parcelable Interface Methods
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields are written first; the order state, secondary text, latitude,
        // longitude must match readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeString(getState());
        dest.writeString(getSecondaryText());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
    }

    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mState = in.readString();
        mSecondaryText = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
    }
}
