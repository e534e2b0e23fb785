/*
 * Models a user profile that is parsed from a server JSON object, written back as JSON, and passed
 * between Android components as a Parcelable. getJsonAttribute maps each incoming name onto a
 * field, unwrapping nested region objects and turning the textual account level into one of the
 * ordered role constants. writeJsonAttributes emits the numeric level instead, so its output
 * re-parses through the account_level_int branch. The role constants are ordered so isGold, isPro
 * and isProTeamPlus each work with a single >= comparison, and isMe compares this user's id with
 * the signed-in id held by FSAuthController.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.controllers.FSAuthController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FSObject_User extends FSObject_HasBlerts implements Parcelable {

    //
    // Constants
    //
    public static int kUserRole_Free            = 0;
    public static int kUserRole_Gold            = 1;
    public static int kUserRole_SponsorUserOperated         = 2;
    public static int kUserRole_SponsorServerOperated       = 3;
    public static int kUserRole_ProTeam         = 4;
    public static int kUserRole_ProTeamPlus     = 5;
    public static int kUserRole_Staff           = 6;
    public static int kUserRole_Admin           = 7;



    //
    // JSON Members
    //
    protected String mFullname;
    protected String mResumeUrl;
    protected FSObject_Image mAvatar;
    protected FSObject_Region mRegion;
    protected int mFollowerCount;
    protected int mFollowsCount;
    protected String mBio;
    protected String mBioLink;
    protected int mAccountLevel;
    protected String mCity;
    protected String mState;
    protected Date mMemberSince;
    protected int mReputationStars;
    /**
     * Null after the default constructor; becomes an empty list as soon as getJsonAttribute sees
     * any name, and is then filled from region_subscriptions.
     */
    protected ArrayList<FSObject_Region> mSubscribedRegions;



    //
    // JSON Parsing
    //

    public FSObject_User(JsonReader reader) throws IOException {
        super(reader);
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        // The list is created before dispatching, so a user parsed from any non-empty object ends
        // up with a non-null subscription list even when the JSON has no region_subscriptions, and
        // writeJsonAttributes then emits an empty array.
        if (mSubscribedRegions == null) {
            mSubscribedRegions = new ArrayList<FSObject_Region>();
        }
        if (super.getJsonAttribute(reader, name)) {
            return true;
        } else if (name.equals("name")) {
            mName = stringFromReader(reader);
        } else if (name.equals("full_name")) {
            mFullname = stringFromReader(reader);
        } else if (name.equals("resume_url")) {
            mResumeUrl = stringFromReader(reader);
        } else if (name.equals("blert_count")) {
            mBlertCount = intFromReader(reader);
        } else if (name.equals("avatar")) {
            mAvatar = new FSObject_Image(reader);
        } else if (name.equals("home_region")) {
            // home_region arrives as an object wrapping a single region member. Only that first
            // inner name is examined, and a null region is skipped, so mRegion keeps its previous
            // value.
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                if (reader.nextName().equals("region")) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        mRegion = new FSObject_Region(reader);
                    }
                }
                reader.endObject();
            }
        } else if (name.equals("region_subscriptions")) {
            // Each array element is an object with a region member, the same wrapping as
            // home_region. Null regions are dropped rather than added, so the list can be shorter
            // than the array.
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                if (reader.nextName().equals("region")) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        mSubscribedRegions.add(new FSObject_Region(reader));
                    }
                }
                reader.endObject();
            }
            reader.endArray();
        } else if (name.equals("follower_count")) {
            mFollowerCount = intFromReader(reader);
        } else if (name.equals("follows_count")) {
            mFollowsCount = intFromReader(reader);
        } else if (name.equals("bio")) {
            mBio = stringFromReader(reader);
        } else if (name.equals("bio_link")) {
            mBioLink = stringFromReader(reader);
        } else if (name.equals("account_level")) {
            // The text is lowercased with Locale.US so matching does not change with the device's
            // default locale; e.g. ProTeamPlus becomes proteamplus and maps to 5. Null, empty and
            // any unrecognised text fall to Free (0), and gold, plus and goldtrial all map to Gold
            // (1).
            String accountLevel = stringFromReader(reader);
            if (accountLevel == null || accountLevel.length() == 0) {mAccountLevel = kUserRole_Free;}
            else if (accountLevel.toLowerCase(Locale.US).equals("admin")) {mAccountLevel = kUserRole_Admin;}
            else if (accountLevel.toLowerCase(Locale.US).equals("staff")) {mAccountLevel = kUserRole_Staff;}
            else if (accountLevel.toLowerCase(Locale.US).equals("proteamplus")) {mAccountLevel = kUserRole_ProTeamPlus;}
            else if (accountLevel.toLowerCase(Locale.US).equals("proteam")) {mAccountLevel = kUserRole_ProTeam;}
            else if (accountLevel.toLowerCase(Locale.US).equals("sponsoruseroperated")) {mAccountLevel = kUserRole_SponsorUserOperated;}
            else if (accountLevel.toLowerCase(Locale.US).equals("sponsorserveroperated")) {mAccountLevel = kUserRole_SponsorServerOperated;}
            else if (accountLevel.toLowerCase(Locale.US).equals("gold") || accountLevel.toLowerCase(Locale.US).equals("plus") || accountLevel.toLowerCase(Locale.US).equals("goldtrial")) {mAccountLevel = kUserRole_Gold;}
            else {mAccountLevel = kUserRole_Free;}
        } else if (name.equals("account_level_int")) {
            // The numeric form is stored as given with no range check. If both account_level and
            // account_level_int appear, whichever comes later in the object wins.
            mAccountLevel = intFromReader(reader);
        } else if (name.equals("city")) {
            mCity = stringFromReader(reader);
        } else if (name.equals("state")) {
            mState = stringFromReader(reader);
        } else if (name.equals("reputation_stars")) {
            mReputationStars = intFromReader(reader);
        } else if (name.equals("member_since")) {
            mMemberSince = dateFromString(stringFromReader(reader));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        super.writeJsonAttributes(writer);
        writer.name("name").value(mName);
        writer.name("full_name").value(mFullname);
        writer.name("resume_url").value(mResumeUrl);
        writer.name("blert_count").value(mBlertCount);
        // Avatar, home region and subscriptions are emitted only when non-null. The regions are
        // rewrapped in the same region objects that getJsonAttribute unwraps, so the output parses
        // back into the same shape.
        if (mAvatar!=null) {
            writer.name("avatar");
            mAvatar.writeMessage(writer);
        }
        if (mRegion!=null) {
            writer.name("home_region");
            writer.beginObject();
            writer.name("region");
            mRegion.writeMessage(writer);
            writer.endObject();
        }
        if (mSubscribedRegions!=null) {
            writer.name("region_subscriptions");
            writer.beginArray();
            for (int i=0; i<mSubscribedRegions.size(); i++) {
                FSObject_Region region = mSubscribedRegions.get(i);
                writer.beginObject();
                writer.name("region");
                region.writeMessage(writer);
                writer.endObject();
            }
            writer.endArray();
        }
        writer.name("follower_count").value(mFollowerCount);
        writer.name("follows_count").value(mFollowsCount);
        writer.name("bio").value(mBio);
        writer.name("bio_link").value(mBioLink);
        // Only the numeric level is written, so a re-parse goes through account_level_int and
        // keeps levels such as SponsorServerOperated exactly.
        writer.name("account_level_int").value(mAccountLevel);
        writer.name("city").value(mCity);
        writer.name("state").value(mState);
        writer.name("member_since").value(stringFromDate(mMemberSince));
        writer.name("reputation_stars").value(mReputationStars);
    }



    //
    // Constructors / Static Constructors
    //

    public FSObject_User() {
        // Avatar and region start as empty objects rather than null, so writeJsonAttributes will
        // emit them, while the subscription list stays null and is omitted.
        mAvatar = new FSObject_Image();
        mRegion = new FSObject_Region();
        mFollowerCount = 0;
        mFollowsCount = 0;
        mFullname = null;
        mResumeUrl = null;
        mBio = null;
        mBioLink = null;
        mAccountLevel = 0;
        mCity = null;
        mState = null;
        mMemberSince = null;
        mReputationStars = 0;
        mSubscribedRegions = null;
    }

    /**
     * blertCount and blertsCount are separate parameters stored in two different inherited fields.
     * They sit on either side of accountLevel, so argument order matters when calling this.
     */
    public FSObject_User(int id, String name, String fullname, String resumeUrl, FSObject_Image avatar, FSObject_Region region, int followerCount, int followsCount, String bio, String bioLink, int blertCount, int accountLevel, int blertsCount, String city, String state, Date memberSince, int reputationStars, ArrayList<FSObject_Region> subscribedRegions) {
        mId = id;
        mName = name;
        mBlertCount = blertCount;
        mBlertsCount = blertsCount;
        mFullname = fullname;
        mResumeUrl = resumeUrl;
        mAvatar = avatar;
        mRegion = region;
        mFollowerCount = followerCount;
        mFollowsCount = followsCount;
        mBio = bio;
        mBioLink = bioLink;
        mAccountLevel = accountLevel;
        mCity = city;
        mState = state;
        mMemberSince = memberSince;
        mReputationStars = reputationStars;
        mSubscribedRegions = subscribedRegions;
    }

    /**
     * The getters return the fields themselves, so the copy shares the same avatar, region, Date
     * and subscription list objects with the source; changing one changes the other.
     */
    public FSObject_User(FSObject_User user) {
        super(user);
        mFullname = user.getFullname();
        mResumeUrl = user.getResumeUrl();
        mAvatar = user.getAvatar();
        mRegion = user.getRegion();
        mFollowerCount = user.getFollowerCount();
        mFollowsCount = user.getFollowsCount();
        mBio = user.getBio();
        mBioLink = user.getBioLink();
        mAccountLevel = user.getAccountLevel();
        mCity = user.getCity();
        mState = user.getState();
        mMemberSince = user.getMemberSince();
        mReputationStars = user.getReputationStars();
        mSubscribedRegions = user.getSubscribedRegions();
    }



    //
    // Parcelable Implementation
    //

    public FSObject_User(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<FSObject_User> CREATOR = new Parcelable.Creator<FSObject_User>() {
        public FSObject_User createFromParcel(Parcel in) {
            return new FSObject_User(in);
        }

        public FSObject_User[] newArray(int size) {
            return new FSObject_User[size];
        }
    };



    //
    // Public Methods
    //

    public boolean isMe() {
        // Returns false for every user while no one is signed in; otherwise returns true only when
        // the signed-in id equals this user's id.
        if (FSAuthController.getInstance().isAuthenticated()) {
            if (FSAuthController.getInstance().getUserId() == getId()) return true;
        }
        return false;
    }



    /**
     * Getters
     */
    public String getFullname() {return mFullname;}
    public String getResumeUrl() {return mResumeUrl;}
    public FSObject_Image getAvatar() {return mAvatar;}
    public FSObject_Region getRegion() {return mRegion;}
    public int getFollowerCount() {return mFollowerCount;}
    public int getFollowsCount() {return mFollowsCount;}
    public String getBio() {return mBio;}
    public String getBioLink() {return mBioLink;}
    public int getAccountLevel() {return mAccountLevel;}
    public String getCity() {return mCity;}
    public String getState() {return mState;}
    public Date getMemberSince() {return mMemberSince;}
    public int getReputationStars() {return mReputationStars;}
    public ArrayList<FSObject_Region> getSubscribedRegions() {return mSubscribedRegions;}
    /**
     * Each check is a >= threshold over the ordered role constants, so higher roles pass the lower
     * checks; e.g. ProTeam (4) passes isGold and isPro but not isProTeamPlus.
     */
    public boolean isGold() {return mAccountLevel >= kUserRole_Gold;}
    /**
     * Overwrites the level with exactly Gold (1), so calling it on a higher role makes isPro and
     * isProTeamPlus return false.
     */
    public void setGold() {mAccountLevel = kUserRole_Gold;}
    public boolean isPro() {return mAccountLevel >= kUserRole_ProTeam;}
    public boolean isProTeamPlus() {return mAccountLevel >= kUserRole_ProTeamPlus;}



    /**
     * Parcelable Interface Methods
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first, and every write below must stay in the same order as the
        // reads in readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeString(getFullname());
        dest.writeString(getResumeUrl());
        dest.writeParcelable(getAvatar(), flags);
        dest.writeParcelable(getRegion(), flags);
        dest.writeInt(getFollowerCount());
        dest.writeInt(getFollowsCount());
        dest.writeString(getBio());
        dest.writeString(getBioLink());
        dest.writeInt(getAccountLevel());
        dest.writeString(getCity());
        dest.writeString(getState());
        // Date is carried as a Serializable; a null date round-trips as null.
        dest.writeSerializable(getMemberSince());
        dest.writeInt(getReputationStars());
        // A null list is written as a null array, which readArrayList turns back into null rather
        // than an empty list.
        dest.writeArray(getSubscribedRegions() != null ? getSubscribedRegions().toArray() : null);
    }

    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mFullname = in.readString();
        mResumeUrl = in.readString();
        mAvatar = in.readParcelable(FSObject_Image.class.getClassLoader());
        mRegion = in.readParcelable(FSObject_Region.class.getClassLoader());
        mFollowerCount = in.readInt();
        mFollowsCount = in.readInt();
        mBio = in.readString();
        mBioLink = in.readString();
        mAccountLevel = in.readInt();
        mCity = in.readString();
        mState = in.readString();
        mMemberSince = (Date) in.readSerializable();
        mReputationStars = in.readInt();
        // readArrayList rebuilds the elements through the given class loader and returns an
        // untyped list, which is assigned here unchecked as a list of regions.
        mSubscribedRegions = in.readArrayList(FSObject_Region.class.getClassLoader());
    }
}
