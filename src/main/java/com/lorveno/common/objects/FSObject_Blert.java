/*
 * Models a posted blert: text fields, two timestamps, a set of flags and counters, a coordinate
 * pair, and nested specie, user, waterbody and photo objects. getJsonAttribute fills it from JSON
 * for each name the superclass declines. writeJsonAttributes writes it back as JSON, while
 * writeToParcel and readFromParcel move it through a Parcel and must keep one field order. The
 * permission checks ask the FSAuthController singleton on every call, so their answers follow the
 * current sign-in state rather than anything stored on the blert. The map and location helpers
 * work only from the coordinates, the waterbody and the blert type.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.activities.FSBlertCreateEdit2_3Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class FSObject_Blert extends FSObject implements Parcelable
{ 
    protected   Date       mCreatedAt;
    protected   Date       mUpdatedAt;
	protected   String     mBody;
	protected   String     mToken;
	protected   String     mSecondaryText;
	protected   boolean    mFeatured;
	protected   boolean    mIsComplete;
	protected   boolean    mHasIntel;
	protected   boolean    mIsMuted;
	protected   int        mBlertType;
	protected   boolean    mForcePopular;
	protected   boolean    mLocationPublic;
	protected   boolean    mLocationTrusted;
	protected   boolean    mIsRealtime;
	protected   int        mCommentCount;
	protected   int        mCredCount;
	/**
	 * A latitude and longitude of both 0 is read by the location helpers below as no location at
	 * all.
	 */
	protected   double     mLatitude;
	protected   double     mLongitude;
	
	/**
	 * After JSON parsing, the specie and the waterbody are null when the value was null or carried
	 * an id of zero or less. The no-argument constructor instead gives them empty instances.
	 */
	protected   FSObject_Specie                mSpecie;
	protected   FSObject_User                  mUser;
	protected   FSObject_Waterbody             mWaterbody;
	protected   ArrayList<FSObject_Photo>     mPhotos;
	
	public  FSObject_Blert(JsonReader jsonReader) throws IOException
    {
        super(jsonReader);
    }
    
	/**
	 * Each name goes to the superclass first. Returns false for an unknown name without reading
	 * its value, and true once any branch here or in the superclass has consumed it.
	 */
	public  boolean  getJsonAttribute(JsonReader reader, String strName) throws IOException
	{
		if (super.getJsonAttribute(reader, strName) == false) {
			if (strName.equals("body")) {
				mBody = stringFromReader(reader);
			}
			else if (strName.equals("created_at")) {
				mCreatedAt = dateFromString(stringFromReader(reader));
			}
            else if (strName.equals("updated_at")) {
                mUpdatedAt = dateFromString(stringFromReader(reader));
            }
            else if (strName.equals("token")) {
                mToken = stringFromReader(reader);
            }
            else if (strName.equals("secondary_text")) {
                mSecondaryText = stringFromReader(reader);
            }
            else if (strName.equals("featured")) {
                mFeatured = booleanFromReader(reader);
            }
            else if (strName.equals("is_complete")) {
                mIsComplete = booleanFromReader(reader);
            }
            else if (strName.equals("has_intel")) {
                mHasIntel = booleanFromReader(reader);
            }
            else if (strName.equals("is_muted")) {
                mIsMuted = booleanFromReader(reader);
            }
            else if (strName.equals("blert_type")) {
                mBlertType = intFromReader(reader);
            }
            else if (strName.equals("force_popular")) {
                mForcePopular = booleanFromReader(reader);
            }
            else if (strName.equals("location_public")) {
                mLocationPublic = booleanFromReader(reader);
            }
            else if (strName.equals("location_trusted")) {
                mLocationTrusted = booleanFromReader(reader);
            }
            else if (strName.equals("comment_count")) {
                mCommentCount = intFromReader(reader);
            }
            else if (strName.equals("cred_count")) {
                mCredCount = intFromReader(reader);
            }
            else if (strName.equals("latitude")) {
                mLatitude = doubleFromReader(reader);
            }
            else if (strName.equals("longitude")) {
                mLongitude = doubleFromReader(reader);
            }
			else if (strName.equals("specie")) {
				// A JSON null is skipped so the reader moves past it and mSpecie is left as it
				// was.
				if (reader.peek() == JsonToken.NULL)
					reader.skipValue();
				else {
					mSpecie = new FSObject_Specie(reader);
					
					// an id of zero or less means no specie was set
					if (mSpecie.getId() <= 0) {
						mSpecie = null;
					}
				}
			}
			else if (strName.equals("user")) {
				if (reader.peek() == JsonToken.NULL)
					reader.skipValue();
				else
					mUser = new FSObject_User(reader);
			}
			else if (strName.equals("waterbody")) {
				if (reader.peek() == JsonToken.NULL)
					reader.skipValue();
				else {
					mWaterbody = new FSObject_Waterbody(reader);
					
					// an id of zero or less means no waterbody was set
					if (mWaterbody.getId() <= 0) {
						mWaterbody = null;
					}
				}
			}
			else if (strName.equals("photos")) {
				// Each "photos" key replaces the list with a fresh one, so an empty array yields
				// an empty list, not null. Each element is read by FSObject_Photo's reader
				// constructor.
				reader.beginArray();
				
				mPhotos = new ArrayList<FSObject_Photo>();
				FSObject_Photo photo = null;
				
				while (reader.hasNext()) {
					photo = new FSObject_Photo(reader);
					mPhotos.add(photo);
				}
				
				reader.endArray();
			}
			else {
				return false;
			}
		}
		return true;
	}
    
	/**
	 * Every scalar key is written on each call. The nested objects and the photo list are written
	 * only when non-null, so a blert whose specie was dropped during parsing is written with no
	 * "specie" key.
	 */
	public  void  writeJsonAttributes(JsonWriter jsonWriter) throws IOException
	{
		super.writeJsonAttributes(jsonWriter);
        
        jsonWriter.name("created_at").value(stringFromDate(this.getCreatedAt()));
        jsonWriter.name("updated_at").value(stringFromDate(this.getUpdatedAt()));
        jsonWriter.name("body").value(this.getBody());
        jsonWriter.name("token").value(this.getToken());
        jsonWriter.name("secondary_text").value(this.getSecondaryText());
        jsonWriter.name("featured").value(this.getFeatured());
        jsonWriter.name("is_complete").value(this.getIsComplete());
        jsonWriter.name("has_intel").value(this.getHasIntel());
        jsonWriter.name("is_muted").value(this.getIsMuted());
        jsonWriter.name("blert_type").value(this.getBlertType());
        jsonWriter.name("force_popular").value(this.getForcePopular());
        jsonWriter.name("location_public").value(this.getLocationPublic());
        jsonWriter.name("location_trusted").value(this.getLocationTrusted());
        jsonWriter.name("comment_count").value(this.getCommentCount());
        jsonWriter.name("cred_count").value(this.getCredCount());
        jsonWriter.name("latitude").value(this.getLatitude());
        jsonWriter.name("longitude").value(this.getLongitude());
        
		if (mSpecie != null) {
			jsonWriter.name("specie");
			mSpecie.writeMessage(jsonWriter);
		}
		
		if (mUser != null) {
			jsonWriter.name("user");
			mUser.writeMessage(jsonWriter);
		}
		
		if (mWaterbody != null) {
			jsonWriter.name("waterbody");
			mWaterbody.writeMessage(jsonWriter);
		}

		if (mPhotos != null) {
			jsonWriter.name("photos");
			
			FSObject_Photo  photo;
			
			jsonWriter.beginArray();
			
			int i = 0;
			
			// each photo is wrapped in its own object under a "photo" key
			for (i = 0; i < mPhotos.size(); i++) {
				photo = mPhotos.get(i);
				
				jsonWriter.beginObject();
				jsonWriter.name("photo");
				photo.writeMessage(jsonWriter);
				jsonWriter.endObject();
			}
			
			jsonWriter.endArray();
		}
	}

	/**
	 * Unlike the JSON path, this leaves the specie, user, waterbody and photo list non-null.
	 * Because mWaterbody is set, shouldBlertShowMap returns true for such a blert unless its type
	 * is text.
	 */
	public FSObject_Blert()
	{
		mBody = null;
		mCreatedAt = null;
		mUpdatedAt = null;
		mToken = null;
		mSecondaryText = null;
		mFeatured = false;
		mIsComplete = false;
		mHasIntel = false;
		mIsMuted = false;
		mBlertType = 0;
		mForcePopular = false;
		mLocationPublic = false;
		mLocationTrusted = false;
		mIsRealtime = false;
		mCommentCount = 0;
		mCredCount = 0;
		mLatitude = 0;
		mLongitude = 0;
		
		mSpecie = new FSObject_Specie();
		mUser = new FSObject_User();
		mWaterbody = new FSObject_Waterbody();
		mPhotos = new ArrayList<FSObject_Photo>();
	}

	/**
	 * The nested objects and the photo list are stored as given, without copying. The id goes into
	 * the inherited field.
	 */
	public FSObject_Blert(int inId, String inBody, Date inCreatedAt, Date inUpdatedAt, String inToken, String inSecondaryText, boolean inIsFeatured,
                boolean inIsComplete, boolean inHasIntel, boolean inIsMuted, int inBlertType, boolean inForcePopular, boolean inLocationPublic,
                boolean inLocationTrusted, boolean inIsRealtime, int inCommentCount, int inCredCount, double inLatitude, double inLongitude, FSObject_Specie inSpecie, 
                FSObject_User inUser, FSObject_Waterbody inWaterbody, ArrayList<FSObject_Photo> inPhotos)
	{
		mId = inId;
		mBody = inBody;
		mCreatedAt = inCreatedAt;
		mUpdatedAt = inUpdatedAt;
		mToken = inToken;
		mSecondaryText = inSecondaryText;
		mFeatured = inIsFeatured;
		mIsComplete = inIsComplete;
		mHasIntel = inHasIntel;
		mIsMuted = inIsMuted;
		mBlertType = inBlertType;
		mForcePopular = inForcePopular;
		mLocationPublic = inLocationPublic;
		mLocationTrusted = inLocationTrusted;
		mIsRealtime = inIsRealtime;
		mCommentCount = inCommentCount;
		mCredCount = inCredCount;
		mLatitude = inLatitude;
		mLongitude = inLongitude;
		
		mSpecie = inSpecie;
		mUser = inUser;
		mWaterbody = inWaterbody;
		mPhotos = inPhotos;
	}

	/**
	 * The dates, nested objects and photo list are shared with inOther. Adding a photo to one
	 * blert's list therefore adds it to the other's too.
	 */
	public FSObject_Blert(FSObject_Blert inOther)
	{
		
		super(inOther);
		
		mBody = inOther.getBody();
		mCreatedAt = inOther.getCreatedAt();
		mUpdatedAt = inOther.getUpdatedAt();
		mToken = inOther.getToken();
		mSecondaryText = inOther.getSecondaryText();
		mFeatured = inOther.getFeatured();
		mIsComplete = inOther.getIsComplete();
		mHasIntel = inOther.getHasIntel();
		mIsMuted = inOther.getIsMuted();
		mBlertType = inOther.getBlertType();
		mForcePopular = inOther.getForcePopular();
		mLocationPublic = inOther.getLocationPublic();
		mLocationTrusted = inOther.getLocationTrusted();
		mIsRealtime = inOther.getIsRealtime();
		mCommentCount = inOther.getCommentCount();
		mCredCount = inOther.getCredCount();
		mLatitude = inOther.getLatitude();
		mLongitude = inOther.getLongitude();
		
		mSpecie = inOther.getSpecie();
		mUser = inOther.getUser();
		mWaterbody = inOther.getWaterbody();
		mPhotos = inOther.getPhotos();
	}
	
	public  boolean isMyBlert()
	{
	    // An unauthenticated user, or a blert with no user, short-circuits to false before the user
	    // lookup. Otherwise this is true only when the signed-in user id equals the blert's user id.
	    return FSAuthController.getInstance().isAuthenticated() && this.getUser() != null && FSAuthController.getInstance().getUserId() == this.getUser().getId();
	}
	
	/**
	 * Requires a signed-in user and a blert with a user. Moderators may then edit any blert, and
	 * others only their own. For example, non-moderator 7 editing a blert by user 9 gets false; as
	 * a moderator, user 7 gets true.
	 */
	public  boolean canAuthedUserEdit()
    {
        FSAuthController  authController = FSAuthController.getInstance();
        
        return authController.isAuthenticated() && 
               this.getUser() != null &&
	           (authController.isModerator() || authController.getUserId() == this.getUser().getId());
    }
    
    /**
     * Returns true whether or not anyone is signed in.
     */
    public  boolean canAuthedUserFlag()
    {
        return true;
    }
    
    /**
     * Applies the same rule as canAuthedUserEdit: signed in, the blert has a user, and the caller
     * is a moderator or that user.
     */
    public  boolean canAuthedUserDelete()
    {
        FSAuthController  authController = FSAuthController.getInstance();
        
        return authController.isAuthenticated() && 
               this.getUser() != null &&
                (authController.isModerator() || authController.getUserId() == this.getUser().getId());
    }

    /**
     * The superclass is built with its no-argument constructor, then every field, inherited ones
     * included, is filled from the parcel.
     */
    public FSObject_Blert(Parcel inParcel)
    {
        readFromParcel(inParcel);
    }
    
    public  String getBody()
    {
        return mBody;
    }
    
    public  Date getCreatedAt()
    {
        return mCreatedAt;
    }
    
    public  Date getUpdatedAt()
    {
        return mUpdatedAt;
    }
    
    public  void setUpdatedAt(Date inUpdatedAt)
    {
    	mUpdatedAt = inUpdatedAt;
    }
    
    public  String getToken()
    {
        return mToken;
    }
    
    public  String getSecondaryText()
    {
        return mSecondaryText;
    }
    
    public  boolean getFeatured()
    {
        return mFeatured;
    }
    
    public  void setFeatured(boolean inFeatured)
    {
    	mFeatured = inFeatured;
    }

    public  boolean getIsComplete()
    {
        return mIsComplete;
    }
    
    public  boolean getHasIntel()
    {
        return mHasIntel;
    }
    
    public  boolean getIsMuted()
    {
        return mIsMuted;
    }
    
    public  int getBlertType()
    {
        return mBlertType;
    }
    
    public  boolean getForcePopular()
    {
        return mForcePopular;
    }
    
    public  boolean getLocationPublic()
    {
        return mLocationPublic;
    }
    
    public  boolean getLocationTrusted()
    {
        return mLocationTrusted;
    }
    
    public  boolean getIsRealtime()
    {
    	return mIsRealtime;
    }
    
    public  int getCommentCount()
    {
        return mCommentCount;
    }
    
    public  void setCommentCount(int inCommentCount)
    {
    	mCommentCount = inCommentCount;
    }
    
    public  int getCredCount()
    {
    	return mCredCount;
    }
    
    public  void setCredCount(int inCredCount)
    {
    	mCredCount = inCredCount;
    }

    public  double getLatitude()
    {
        return mLatitude;
    }
    
    public  double getLongitude()
    {
        return mLongitude;
    }
    
    public  FSObject_Specie getSpecie()
    {
        return mSpecie;
    }
    
    public  FSObject_User getUser()
    {
        return mUser;
    }
    
    public  FSObject_Waterbody getWaterbody()
    {
        return mWaterbody;
    }
    
    public  ArrayList<FSObject_Photo> getPhotos()
    {
        return mPhotos;
    }
    
    /**
     * Returns the body, which is null for a blert made with the no-argument constructor.
     */
    public  String toString()
    {
        return getBody();
    }
    
	/**
	 * Joins the base URL, "/blerts/" and the token. A null token becomes the literal text "null"
	 * under Java string concatenation.
	 */
	public  String  getShareUrl()
	{
		return FSWebAPIServiceHelper.getInstance().getBaseURL() + "/blerts/" + getToken();
	}
    
    /**
     * Only the exact pair 0,0 counts as unset; latitude 0.0 with longitude 12.5 still counts as a
     * location.
     */
    public  boolean  doesBlertHaveLocationValue()
    {
        return mLatitude != 0.0 || mLongitude != 0.0;
    }
	
	/**
	 * A waterbody alone is enough to show a map even with coordinates 0,0, but a text blert never
	 * shows one, whatever its location.
	 */
	public  boolean  shouldBlertShowMap()
	{
		return (mLatitude != 0 || mLongitude != 0 || mWaterbody != null) && !this.isBlertText();
	}
	
	// blert type 1 is a text-only blert
	public  boolean  isBlertText()
	{
		return (this.getBlertType() == FSBlertCreateEdit2_3Activity.BLERT_TYPE_TEXT);
	}
	
	@Override
	public  int  describeContents()
	{
		return 0;
	}
	
	/**
	 * Booleans are written as 1 or 0 and read back as true only when the value is 1.
	 */
	@Override
	public  void  writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(this.getBody());
		dest.writeSerializable(this.getCreatedAt());
		dest.writeSerializable(this.getUpdatedAt());
		dest.writeString(this.getToken());
		dest.writeString(this.getSecondaryText());
		dest.writeInt(this.getFeatured() ? 1 : 0);
		dest.writeInt(this.getIsComplete() ? 1 : 0);
		dest.writeInt(this.getHasIntel() ? 1 : 0);
		dest.writeInt(this.getIsMuted() ? 1 : 0);
		dest.writeInt(this.getBlertType());
		dest.writeInt(this.getForcePopular() ? 1 : 0);
		dest.writeInt(this.getLocationPublic() ? 1 : 0);
		dest.writeInt(this.getLocationTrusted() ? 1 : 0);
		dest.writeInt(this.getIsRealtime() ? 1 : 0);
		dest.writeInt(this.getCommentCount());
		dest.writeInt(this.getCredCount());
		dest.writeDouble(this.getLatitude());
		dest.writeDouble(this.getLongitude());
		dest.writeParcelable(this.getSpecie(), flags);
		dest.writeParcelable(this.getUser(), flags);
		dest.writeParcelable(this.getWaterbody(), flags);
		
		if (this.getPhotos() != null) {
			dest.writeArray(this.getPhotos().toArray());
		} else {
			// readFromParcel always reads a list, so a null list is written as a null array
			dest.writeArray(null);
		}
	}
	
	@Override
	public  void  readFromParcel(Parcel inParcel)
	{
		// Reads in exactly the order writeToParcel wrote. The Parcel keeps no field names, so a
		// mismatch would shift every later value.
		super.readFromParcel(inParcel);
		mBody = inParcel.readString();
		mCreatedAt = (java.util.Date) inParcel.readSerializable();
		mUpdatedAt = (java.util.Date) inParcel.readSerializable();
		mToken = inParcel.readString();
		mSecondaryText = inParcel.readString();
		mFeatured = inParcel.readInt() == 1;
		mIsComplete = inParcel.readInt() == 1;
		mHasIntel = inParcel.readInt() == 1;
		mIsMuted = inParcel.readInt() == 1;
		mBlertType = inParcel.readInt();
		mForcePopular = inParcel.readInt() == 1;
		mLocationPublic = inParcel.readInt() == 1;
		mLocationTrusted = inParcel.readInt() == 1;
		mIsRealtime = inParcel.readInt() == 1;
		mCommentCount = inParcel.readInt();
		mCredCount = inParcel.readInt();
		mLatitude = inParcel.readDouble();
		mLongitude = inParcel.readDouble();
		mSpecie = inParcel.readParcelable(FSObject_Specie.class.getClassLoader());
		mUser = inParcel.readParcelable(FSObject_User.class.getClassLoader());
		mWaterbody = inParcel.readParcelable(FSObject_Waterbody.class.getClassLoader());
		mPhotos = inParcel.readArrayList(FSObject_Photo.class.getClassLoader());
	}
	
    /**
     * Android calls createFromParcel to rebuild a blert passed in a Parcel, and newArray to size
     * typed arrays.
     */
    public  static final Parcelable.Creator<FSObject_Blert> CREATOR = new Parcelable.Creator<FSObject_Blert>()
    {
        public FSObject_Blert createFromParcel(Parcel inParcel)
        {
            return new FSObject_Blert(inParcel);
        }

        public FSObject_Blert[] newArray(int size)
        {
            return new FSObject_Blert[size];
        }
    };
}
