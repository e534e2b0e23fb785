/*
 * Holds the paging, user and count values from a response's metadata object, built by streaming
 * through a JsonReader, from explicit arguments, by copying another instance, or from a Parcel.
 * The JSON constructor maps each recognised key to one field and skips every other key, so extra
 * keys from the server do not stop parsing. writeToParcel and readFromParcel move the same
 * thirteen fields in one fixed order, and the two orders must stay identical for a parcel to read
 * back correctly.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
Example:
 
{
  "metadata": {
    "total_results": 1,
    "page": 1,
    "results_per_page": 100,
    "user_id": 1942,
    "follow_status": "true",
    "mute_status": "true",
    "cred_status": "true",
    "cred_value": "22",
    "is_eligible_for_gold_trial": false,
    "purchase_verified": false,
    "auth_token": "YOUR_AUTH_TOKEN",
    "blerts_count": 127,
    "blerts_complete_count": 23,
    "blerts_with_intel_count": 41,
    "blerts_with_shared_locations_count": 16,
    "followers_count": 810
  }
}

 */


public class FSResponse_Metadata extends FSObjectClass implements Parcelable
{

    /**
     * Reads one metadata value at the reader's current position. A JSON null is consumed and every
     * field keeps its Java default of 0, false or null. Otherwise the whole object is consumed.
     */
    public FSResponse_Metadata(JsonReader reader) throws IOException
    {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
        }
        else
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                // Key order in the JSON does not matter, and each recognised key overwrites its
                // field, so a duplicated key keeps its last value. Any unlisted key goes to
                // skipValue, which consumes a nested value whole and leaves the reader on the next
                // name. cred_value arrives as a string that Integer.parseInt reads as decimal. For
                // example, "22" gives 22, which is non-zero and so true. A non-numeric string
                // makes parseInt throw NumberFormatException.
                if (name.equals("total_results"))                                               { mTotalResults = intFromReader(reader); }
                else if (name.equals("blerts_location_public"))                                 { mBlertsLocationPublic = intFromReader(reader); }
                else if (name.equals("page"))                                                   { mPage = intFromReader(reader); }
                else if (name.equals("results_per_page"))                                       { mResultsPerPage = intFromReader(reader); }
                else if (name.equals("user_id"))                                                { mUserId = intFromReader(reader); }
                else if (name.equals("sport"))                                                  { mSport = stringFromReader(reader); }
                else if (name.equals("follow_status"))                                          { mStatusFlag = stringFromReader(reader).equals("true"); }
                else if (name.equals("mute_status"))                                            { mStatusFlag = stringFromReader(reader).equals("true"); }
                else if (name.equals("cred_status"))                                            { mStatusFlag = stringFromReader(reader).equals("true"); }
                else if (name.equals("cred_value"))                                             { mStatusFlag = (Integer.parseInt(stringFromReader(reader)) != 0); }
                else if (name.equals("is_eligible_for_gold_trial"))                             { mStatusFlag = booleanFromReader(reader); }
                else if (name.equals("purchase_verified"))                                      { mStatusFlag = booleanFromReader(reader); }
                else if (name.equals("auth_token"))                                             { mAuthToken = stringFromReader(reader); }
                else if (name.equals("blerts_count"))                                           { mBlertsCount = intFromReader(reader); }
                else if (name.equals("blerts_complete_count"))                                  { mBlertsCompleteCount = intFromReader(reader); }
                else if (name.equals("blerts_with_intel_count"))                                { mBlertsWithIntelCount = intFromReader(reader); }
                else if (name.equals("blerts_with_shared_locations_count"))                     { mBlertsWithSharedLocationsCount = intFromReader(reader); }
                else if (name.equals("followers_count"))                                        { mFollowersCount = intFromReader(reader); }
                else                                                                            { reader.skipValue(); }
            }
            // Consuming the closing brace leaves the reader positioned on whatever follows in the
            // enclosing document.
            reader.endObject();
        }
    }

    protected int mTotalResults;
    protected int mPage;
    protected int mResultsPerPage;
    protected int mBlertsLocationPublic;
    protected int mUserId;
    /**
     * Six JSON keys write this one flag: follow_status, mute_status, cred_status, cred_value,
     * is_eligible_for_gold_trial and purchase_verified. Whichever of them appears last decides its
     * value. In the example above, the three status strings "true" and cred_value "22" each set it
     * true, then is_eligible_for_gold_trial false and purchase_verified false leave it false. The
     * three status keys match exactly "true", so "True" or "1" gives false.
     */
    protected boolean mStatusFlag;
    protected String mSport;
    protected String mAuthToken;
    protected int mBlertsCount;
    protected int mBlertsCompleteCount;
    protected int mBlertsWithIntelCount;
    protected int mBlertsWithSharedLocationsCount;
    protected int mFollowersCount;

    public FSResponse_Metadata()
    {
        mTotalResults = 0;
        mPage = 0;
        mResultsPerPage = 0;
        mBlertsLocationPublic = 0;
        mUserId = 0;
        mStatusFlag = false;
        mSport = null;
        mAuthToken = null;
        mBlertsCount = 0;
        mBlertsCompleteCount = 0;
        mBlertsWithIntelCount = 0;
        mBlertsWithSharedLocationsCount = 0;
        mFollowersCount = 0;
    }

    /**
     * Rebuilds an instance written by writeToParcel, so the parcel must be positioned at this
     * object's first value.
     */
    public FSResponse_Metadata(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * mBlertsLocationPublic is not among the arguments, so it stays at Java's default of 0.
     */
    public FSResponse_Metadata(int total_results, int page, int results_per_page, int user_id, boolean status, String sport, String auth_token)
    {
        mTotalResults = total_results;
        mPage = page;
        mResultsPerPage = results_per_page;
        mUserId = user_id;
        mSport = sport;
        mStatusFlag = status;
        mAuthToken = auth_token;
        mBlertsCount = 0;
        mBlertsCompleteCount = 0;
        mBlertsWithIntelCount = 0;
        mBlertsWithSharedLocationsCount = 0;
        mFollowersCount = 0;
    }

    /**
     * Copies field by field through the getters, and object must be non-null. The String fields
     * end up referring to the same immutable strings.
     */
    public FSResponse_Metadata(FSResponse_Metadata object)
    {
        mTotalResults = object.getTotalResults();
        mPage = object.getPage();
        mResultsPerPage = object.getResultsPerPage();
        mBlertsLocationPublic = object.getBlertsLocationPublic();
        mUserId = object.getUserId();
        mSport = object.getSport();
        mStatusFlag = object.getStatusFlag();
        mAuthToken = object.getAuthToken();
        mBlertsCount = object.getBlertsCount();
        mBlertsCompleteCount = object.getBlertsCompleteCount();
        mBlertsWithIntelCount = object.getBlertsWithIntelCount();
        mBlertsWithSharedLocationsCount = object.getBlertsWithSharedLocationsCount();
        mFollowersCount = object.getFollowersCount();
    }

    public boolean getStatusFlag() { return mStatusFlag; }
    public int getTotalResults() { return mTotalResults; }
    public int getPage() { return mPage; }
    public int getResultsPerPage() { return mResultsPerPage; }
    public int getUserId() { return mUserId; }
    public String getSport() { return mSport; }
    public String getAuthToken() { return mAuthToken; }
    public int getBlertsLocationPublic() { return mBlertsLocationPublic; }
    public int getBlertsCount() { return mBlertsCount; }
    public int getBlertsCompleteCount() { return mBlertsCompleteCount; }
    public int getBlertsWithIntelCount() { return mBlertsWithIntelCount; }
    public int getBlertsWithSharedLocationsCount() { return mBlertsWithSharedLocationsCount; }
    public int getFollowersCount() { return mFollowersCount; }

    public int describeContents() { return 0; }

    /**
     * readFromParcel reads these values back one for one. mBlertsLocationPublic goes after the two
     * strings rather than beside the other paging ints, and both methods must keep it there.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(getTotalResults());
        out.writeInt(getPage());
        out.writeInt(getResultsPerPage());
        out.writeInt(getUserId());
        // The flag is sent as the int 1 or 0, and readFromParcel turns any non-zero int back into
        // true.
        out.writeInt(getStatusFlag() ? 1 : 0);
        out.writeString(getSport());
        out.writeString(getAuthToken());
        out.writeInt(getBlertsLocationPublic());
        out.writeInt(getBlertsCount());
        out.writeInt(getBlertsCompleteCount());
        out.writeInt(getBlertsWithIntelCount());
        out.writeInt(getBlertsWithSharedLocationsCount());
        out.writeInt(getFollowersCount());
    }

    public static final Parcelable.Creator<FSResponse_Metadata> CREATOR = new Parcelable.Creator<FSResponse_Metadata>()
    {
        public FSResponse_Metadata createFromParcel(Parcel in)
        {
            return new FSResponse_Metadata(in);
        }
        public FSResponse_Metadata[] newArray(int size)
        {
            return new FSResponse_Metadata[size];
        }
    };

    /**
     * Overwrites every field in writeToParcel's order. Reading out of step would, for instance,
     * put the page number into the total.
     */
    public void readFromParcel(Parcel in)
    {
        mTotalResults = in.readInt();
        mPage = in.readInt();
        mResultsPerPage = in.readInt();
        mUserId = in.readInt();
        mStatusFlag = in.readInt() != 0;
        mSport = in.readString();
        mAuthToken = in.readString();
        mBlertsLocationPublic = in.readInt();
        mBlertsCount = in.readInt();
        mBlertsCompleteCount = in.readInt();
        mBlertsWithIntelCount = in.readInt();
        mBlertsWithSharedLocationsCount = in.readInt();
        mFollowersCount = in.readInt();
    }

}
