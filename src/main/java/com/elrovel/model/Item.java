/*
 * Base model that holds an id and two dates. It can be read from JSON, stored in the database, and
 * passed both as Serializable and as a Parcel.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item implements Serializable, Parcelable
{

    private static final long serialVersionUID = 3968619930038273719L;

    @JsonProperty("created")
    @DatabaseField
    protected Date created;

    /**
     * The id is the database primary key and the only field that equals and hashCode use.
     */
    @JsonProperty("id")
    @DatabaseField(id = true, unique = true)
    protected String id;

    @JsonProperty("modified")
    @DatabaseField
    protected Date modified;

    public Item()
    {
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Date getModified()
    {
        return modified;
    }

    public void setModified(Date modified)
    {
        this.modified = modified;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality is decided by id and only against ResourceItem instances; TextUtils.equals
        // treats two null ids as equal.
        return obj instanceof ResourceItem ? TextUtils.equals(((ResourceItem) obj).getId(), getId()) : false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // A null id hashes to 0, giving 7 * 17 + 0 = 119; any other id gives 119 plus its string
        // hash.
        int fieldHashCode = getId() != null ? getId().hashCode() : 0;
        return 7 * 17 + fieldHashCode;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null date is written as 0, and the reading constructor turns 0 back into null, so a
        // date at exactly epoch 0 also comes back as null.
        dest.writeLong(created != null ? created.getTime() : 0);
        dest.writeString(id);
        dest.writeLong(modified != null ? modified.getTime() : 0);
    }

    /**
     * Reads in the long, string, long order of writeToParcel; a change to either side must be
     * mirrored in the other.
     */
    public Item(Parcel in)
    {
        long tmpCreated = in.readLong();
        if (tmpCreated != 0)
            created = new Date(tmpCreated);
        id = in.readString();
        long tmpModified = in.readLong();
        if (tmpModified != 0)
            modified = new Date(tmpModified);
    }
}
