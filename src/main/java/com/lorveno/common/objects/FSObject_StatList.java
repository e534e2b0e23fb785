/*
 * Holds one titled statistic (a title, an image reference for the title and an integer value) and
 * moves it between JSON and Android parcels. getJsonAttribute claims JSON names one at a time
 * after the superclass has had first refusal. writeJsonAttributes emits the same three names, so
 * its output can be parsed back, and the parcel methods write and read the three fields in one
 * fixed order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_StatList extends FSObjectClass implements Parcelable {

    //
    // JSON Members
    //

    private String mTitle;
    private String mTitleImage;
    private int mValue;



    //
    // JSON Parsing
    //

    public FSObject_StatList(JsonReader reader) throws IOException {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        // The superclass gets first refusal on every name, so a key it claims never reaches the
        // checks below.
        if (super.getJsonAttribute(reader, name)) {
            return true;
        } else if (name.equals("title")) {
            mTitle = stringFromReader(reader);
        } else if (name.equals("title_image")) {
            mTitleImage = stringFromReader(reader);
        } else if (name.equals("value")) {
            mValue = intFromReader(reader);
        } else {
            // Unrecognised names return false without reading the value, leaving the caller to
            // consume or skip it.
            return false;
        }
        return true;
    }

    @Override
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        super.writeJsonAttributes(writer);
        writer.name("title").value(mTitle);
        writer.name("title_image").value(mTitleImage);
        writer.name("value").value(mValue);
    }



    //
    // Constructors
    //

    public FSObject_StatList(String title, String titleImage, int value) {
        mTitle = title;
        mTitleImage = titleImage;
        mValue = value;
    }

    /**
     * Copies field by field through the getters; the two strings are immutable, so the copy shares
     * nothing mutable with the source.
     */
    public FSObject_StatList(FSObject_StatList statList) {
        mTitle = statList.getTitle();
        mTitleImage = statList.getTitleImage();
        mValue = statList.getValue();
    }



    //
    // Parcelable Implementation
    //

    public FSObject_StatList(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<FSObject_StatList> CREATOR = new Parcelable.Creator<FSObject_StatList>() {
        public FSObject_StatList createFromParcel(Parcel in) {
            return new FSObject_StatList(in);
        }

        public FSObject_StatList[] newArray(int size) {
            return new FSObject_StatList[size];
        }
    };

    /**
     * Getters
     */
    public String getTitle() {
        return mTitle;
    }

    public String getTitleImage() {
        return mTitleImage;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Parcelable Interface Methods
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel exactly, since a parcel carries no names:
        // title, title image, then value.
        dest.writeString(getTitle());
        dest.writeString(getTitleImage());
        dest.writeInt(getValue());
    }

    public void readFromParcel(Parcel in) {
        mTitle = in.readString();
        mTitleImage = in.readString();
        mValue = in.readInt();
    }
}
