/*
 * Describes a file or folder: its name, a flag bitmask, its size and its upload date. Jackson
 * fills it from JSON and ORMLite stores the annotated columns. The flag bits drive how the item is
 * classified (getType) and whether it counts as shared, and getExtension works from the name. As a
 * Parcelable it writes its fields after Item's, in a fixed order that the Parcel constructor
 * mirrors, and it turns a null upload date into 0 and back.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.Locale;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceItem extends Item {

    public static final Parcelable.Creator<ResourceItem> CREATOR = new Parcelable.Creator<ResourceItem>() {
        @Override
        public ResourceItem createFromParcel(Parcel source) {
            return new ResourceItem(source);
        }

        @Override
        public ResourceItem[] newArray(int size) {
            return new ResourceItem[size];
        }
    };

    /**
     * Each flag is a distinct power of two, so flags combine with OR and are tested with AND; for
     * example, a shared folder is 1 | 2 = 3.
     */
    public static final int FLAGS_NONE = 0;

    public static final int FLAGS_DIR = 1;

    public static final int FLAGS_SHARED = 2;

    public static final int FLAGS_LOCKED = 4;

    public static final int FLAGS_IMAGE = 8;

    public static final int FLAGS_STREAMABLE = 16;

    public static final int FLAGS_VIDEO = 32;

    public static final int FLAGS_DOC = 64;

    public static final int FLAGS_MEDIA = 128;

    private static final long serialVersionUID = 3841658750348985085L;

    @JsonProperty("name")
    @DatabaseField
    protected String name;

    @JsonProperty("flags")
    @DatabaseField
    protected int flags;

    @JsonProperty("size")
    @DatabaseField
    protected long size;

    @JsonProperty("uploaded")
    @DatabaseField
    protected Date uploaded;

    /**
     * With field visibility ANY, Jackson also picks up this field and selected under their own
     * names, although neither has a database column.
     */
    public boolean alreadyUploaded = false;

    private boolean selected = false;

    /**
     * Stored as a database column, but it has no JSON property annotation.
     */
    @DatabaseField
    private boolean downloaded = false;

    public ResourceItem() {
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }


    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getUploaded() {
        return uploaded;
    }

    public void setUploaded(Date uploaded) {
        this.uploaded = uploaded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Bits are checked in a fixed order: directory, image, video, document. Flags 9 (DIR | IMAGE)
     * give FOLDER, and 40 (IMAGE | VIDEO) give IMAGE. Flags with only the streamable, shared or
     * media bits fall through to ALL.
     */
    public int getType() {
        if ((flags & FLAGS_DIR) == FLAGS_DIR)
            return ResourceFilter.FOLDER;
        else if ((flags & FLAGS_IMAGE) == FLAGS_IMAGE)
            return ResourceFilter.IMAGE;
        else if ((flags & FLAGS_VIDEO) == FLAGS_VIDEO)
            return ResourceFilter.VIDEO;
        else if ((flags & FLAGS_DOC) == FLAGS_DOC)
            return ResourceFilter.DOCUMENT;
        return ResourceFilter.ALL;
    }

    public boolean isShared() {
        return (flags & FLAGS_SHARED) == FLAGS_SHARED;
    }

    /**
     * Returns the text after the last dot, lower-cased in English: "photo.JPG" gives "jpg" and
     * "a.tar.gz" gives "gz". A name with no dot comes back whole and lower-cased, and a null name
     * gives null.
     */
    public String getExtension() {
        if (name != null) {
            String[] list = name.split("\\.");
            return list[list.length - 1].toLowerCase(Locale.ENGLISH);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their ids match, and two null ids also count as equal; hashCode
        // hashes only the id, so the two agree.
        return o instanceof ResourceItem && TextUtils.equals(((ResourceItem) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 7 * result + (getId() != null ? getId().hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.alreadyUploaded ? 1 : 0));
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeInt(this.flags);
        dest.writeLong(this.size);
        // A null date is written as 0, and the constructor turns 0 back into null; so a Date at
        // exactly epoch 0 also comes back as null.
        dest.writeLong(uploaded != null ? this.uploaded.getTime() : 0);
        dest.writeString(this.name);
        dest.writeByte((byte) (this.downloaded ? 1 : 0));
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them: two booleans, flags, size, the
     * date, the name, then downloaded. Each boolean counts as true only when its byte is 1.
     */
    protected ResourceItem(Parcel in) {
        super(in);
        this.alreadyUploaded = in.readByte() == 1;
        this.selected = in.readByte() == 1;
        this.flags = in.readInt();
        this.size = in.readLong();
        long tmpUploaded = in.readLong();
        this.uploaded = tmpUploaded == 0 ? null : new Date(tmpUploaded);
        this.name = in.readString();
        this.downloaded = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
