/*
 * Holds one statistic block: a name, a type string and a data array whose element kind depends on
 * the type. The elements are list entries, wrapped blert records or wrapped users.
 * getJsonAttribute does the parsing, and the type picks which of three lists the data array fills.
 * Once data is parsed, the other two lists are empty but not null. No JSON writer is defined here.
 * The Parcel form holds only this class's five fields, written as raw arrays and read back as
 * ArrayLists in the same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSObject_Stat extends FSObjectClass implements Parcelable 
{
    public static final Parcelable.Creator<FSObject_Stat> CREATOR = new Parcelable.Creator<FSObject_Stat>()
    {
        public FSObject_Stat createFromParcel(Parcel in)
        {
            return new FSObject_Stat(in);
        }

        public FSObject_Stat[] newArray(int size)
        {
            return new FSObject_Stat[size];
        }
    };
    
    private String mName;
    private String mType;
    /**
     * Null until a data array is parsed or a list is passed in. Parsing makes all three lists
     * non-null.
     */
    private ArrayList<FSObject_StatList> mListData;
    private ArrayList<FSObject_Blert> mBlertData;
    private ArrayList<FSObject_User> mUserData;
    
    public FSObject_Stat(JsonReader reader) throws IOException
    {
        super(reader);
    }
    
    public FSObject_Stat()
    {
        mName = null;
        mType = null;
        mListData = null;
        mBlertData = null;
        mUserData = null;
    }
    
    public FSObject_Stat(String name, String type, ArrayList<FSObject_StatList> listData, ArrayList<FSObject_Blert> blertData, ArrayList<FSObject_User> userData)
    {
        mName = name;
        mType = type;
        mListData = listData;
        mBlertData = blertData;
        mUserData = userData;
    }
    
    @Override
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException
    {
        if(!super.getJsonAttribute(reader, name))
        {
            if(name.equals("name"))
            {
                mName = stringFromReader(reader);
            }
            else if(name.equals("type"))
            {
                mType = stringFromReader(reader);
            }
            else if(name.equals("data"))
            {
                // All three lists are replaced each time a data key is read, so a second data key
                // discards the earlier entries.
                mBlertData = new ArrayList<FSObject_Blert>();
                mListData = new ArrayList<FSObject_StatList>();
                mUserData = new ArrayList<FSObject_User>();
                
                // the "type" attribute decides how the data array is parsed
                reader.beginArray();
                // "type" has to appear before "data" in the object. If it is missing or unknown,
                // the array elements are skipped.
                if(isList()==true)
                {
                    // Each element goes straight to the FSObject_StatList constructor, which has
                    // to consume the whole element so the next hasNext check starts at the
                    // following one.
                    while(reader.hasNext())
                    {
                        //try to get the details for the items in the list
                        FSObject_StatList statMeta = new FSObject_StatList(reader);
                           
                        //add the data created to the array of information
                        mListData.add(statMeta);
                    }
                        
                }
                else if(isBlert()==true)
                {
                    
                    while(reader.hasNext())
                    {
                        // Each element has the shape {"blert": {...}}. Null entries are skipped,
                        // and only the first name in each wrapper is looked at.
                        reader.beginObject();
                        if(reader.nextName().equals("blert"))
                        {
                            if(reader.peek() == JsonToken.NULL)
                            {
                                reader.skipValue();
                            }
                            else
                            {
                                //create instance of the blert 
                                FSObject_Blert blert = new FSObject_Blert(reader);
                                //add to the array of blert information
                                mBlertData.add(blert);
                            }
                        }
                        reader.endObject();
                   }
                }
                else if(isUser()==true)
                {
                    // Same wrapper shape as the blert case, but with the inner name "user".
                    while(reader.hasNext())
                    {
                        reader.beginObject();
                        if(reader.nextName().equals("user"))
                        {
                            if(reader.peek() == JsonToken.NULL)
                            {
                                reader.skipValue();
                            }
                            else
                            {
                                //create instance of the user 
                                FSObject_User user = new FSObject_User(reader);
                                //add to the array of user information
                                mUserData.add(user);
                            }
                        }
                        reader.endObject();
                    }
                }
                else
                {
                    // For a missing or unknown type each element is skipped, so endArray still
                    // finds the reader at the array's end.
                    while(reader.hasNext())
                    {
                        reader.skipValue();
                    }
                }
                reader.endArray();
            }
            else
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * The lists are shared with the source, not duplicated, so adding to one object's list also
     * changes the other's.
     */
    public FSObject_Stat(FSObject_Stat object)
    {
        mName = object.getName();
        mType = object.getType();
        mListData = object.getListData();
        mBlertData = object.getBlertData();
        mUserData = object.getUserData();
    }
    
    public FSObject_Stat(Parcel in)
    {
        readFromParcel(in);
    }
    
    public String getName()
    {
        return mName;
    }
    
    public String getType()
    {
        return mType;
    }
    
    public ArrayList<FSObject_StatList> getListData()
    {
        return mListData;
    }
    
    public ArrayList<FSObject_Blert> getBlertData()
    {
        return mBlertData;
    }
    
    public ArrayList<FSObject_User> getUserData()
    {
        return mUserData;
    }
    
    public boolean isList()
    {
        // This check is null-safe and exact, so "List" would not match. The same pattern applies
        // to isBlert and to isUser, which expects the plural "users".
        return this.mType != null ? this.mType.equals("list") : false;
    }
    
    public boolean isBlert()
    {
        return this.mType != null ? this.mType.equals("blert") : false;
    }
    
    public boolean isUser()
    {
        return this.mType != null ? this.mType.equals("users") : false;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(getName());
        out.writeString(getType());
        // A null list is written as a null array, and readArrayList returns null for it. Each
        // element is written with its own type information so it can be rebuilt.
        out.writeArray(getListData() != null ? getListData().toArray() : null);
        out.writeArray(getBlertData() != null ? getBlertData().toArray() : null);
        out.writeArray(getUserData() != null ? getUserData().toArray() : null);
    }
    
    public void readFromParcel(Parcel in)
    {
        mName = in.readString();
        mType = in.readString();
        // Each list uses its element class's loader, and the list, blert, user order must match
        // writeToParcel.
        mListData = in.readArrayList(FSObject_StatList.class.getClassLoader());
        mBlertData = in.readArrayList(FSObject_Blert.class.getClassLoader());
        mUserData = in.readArrayList(FSObject_User.class.getClassLoader());
    }
    
}
