/*
 * Carries one share record between the server's JSON and Android components. Jackson fills the
 * private fields from the keys named in @JsonProperty. The Parcel constructor and writeToParcel
 * move the same fields through a Parcel, after whatever PathResourceItem writes. The two Parcel
 * methods must walk the fields in one fixed order, and CREATOR is how Android reaches the Parcel
 * constructor. Dates cross the Parcel as epoch milliseconds with 0 standing for null, booleans as
 * single bytes, and the two e-mail lists as string lists.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ShareResourceItem extends PathResourceItem implements Serializable, Parcelable {

    /**
     * Fixed so that Java serialization of stored instances keeps matching after the class changes;
     * changing it makes data serialized earlier unreadable.
     */
    private static final long serialVersionUID = -8654055369133798070L;

    @JsonProperty("itemId")
    private String itemId;
    @JsonProperty("name")
    private String name;
    @JsonProperty("url")
    private String url;
    @JsonProperty("id")
    private String id;
    @JsonProperty("created")
    private Date created;
    @JsonProperty("accessed")
    private int accessed;
    @JsonProperty("lastAccessed")
    private Date lastAccessed;
    @JsonProperty("ownerId")
    private String ownerId;
    @JsonProperty("password")
    private String password;
    @JsonProperty("sentToEmails")
    private ArrayList<String> sentToEmails;
    @JsonProperty("accessLimit")
    private int accessLimit;
    @JsonProperty("accessUntil")
    private Date accessUntil;
    @JsonProperty("allowUpload")
    private boolean allowUpload;
    @JsonProperty("uploadNotificationEmails")
    private ArrayList<String> uploadNotificationEmails;
    @JsonProperty("uploadHideContents")
    private boolean uploadHideContents;
    @JsonProperty("mediaAllowDownload")
    private boolean mediaAllowDownload;
    @JsonProperty("allowComments")
    private boolean allowComments;
    @JsonProperty("type")
    private int type;


    /**
     * Needed by Jackson, which builds the object through a no-argument constructor and then sets
     * the annotated fields.
     */
    public ShareResourceItem() {
    }

    /**
     * Reads back what writeToParcel wrote, in exactly the same order, after super(in) has consumed
     * the parent's part. Adding, removing or reordering a field in one method without the other
     * shifts every later value into the wrong field.
     */
    protected ShareResourceItem(Parcel in) {
        super(in);
        name = in.readString();
        itemId = in.readString();
        type = in.readInt();
        url = in.readString();
        id = in.readString();
        accessed = in.readInt();
        ownerId = in.readString();
        password = in.readString();
        // Returns null when a null list was written, so a missing recipient list survives the
        // round trip as null rather than empty.
        sentToEmails = in.createStringArrayList();
        accessLimit = in.readInt();
        // A boolean travels as one byte, and any nonzero byte reads as true.
        allowUpload = in.readByte() != 0;
        uploadNotificationEmails = in.createStringArrayList();
        uploadHideContents = in.readByte() != 0;
        mediaAllowDownload = in.readByte() != 0;
        allowComments = in.readByte() != 0;
        // A date written as 0 reads back as null.
        long tmpCreated = in.readLong();
        // Since 0 marks null, a date set to the epoch instant itself also reads back as null.
        created = tmpCreated == 0 ? null : new Date(tmpCreated);
        long tmpLastAccessed = in.readLong();
        lastAccessed = tmpLastAccessed == 0 ? null : new Date(tmpLastAccessed);
        long tmpAccessUntil = in.readLong();
        accessUntil = tmpAccessUntil == 0 ? null : new Date(tmpAccessUntil);
    }

    /**
     * Defines the Parcel layout that the Parcel constructor reads, so both methods must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields, such as the path, come first.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(itemId);
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(id);
        dest.writeInt(accessed);
        dest.writeString(ownerId);
        dest.writeString(password);
        dest.writeStringList(sentToEmails);
        dest.writeInt(accessLimit);
        // Booleans become 1 or 0 so that the reader's nonzero check restores them.
        dest.writeByte((byte) (allowUpload ? 1 : 0));
        dest.writeStringList(uploadNotificationEmails);
        dest.writeByte((byte) (uploadHideContents ? 1 : 0));
        dest.writeByte((byte) (mediaAllowDownload ? 1 : 0));
        dest.writeByte((byte) (allowComments ? 1 : 0));
        // Null dates are written as 0 and others as milliseconds since the epoch; for example, a
        // date one second after the epoch goes out as 1000.
        dest.writeLong(created != null ? created.getTime() : 0);
        dest.writeLong(lastAccessed != null ? lastAccessed.getTime() : 0);
        dest.writeLong(accessUntil != null ? accessUntil.getTime() : 0);
    }

    /**
     * 0 says the Parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild instances; createFromParcel hands the
     * Parcel to the protected constructor.
     */
    public static final Parcelable.Creator<ShareResourceItem> CREATOR = new Parcelable.Creator<ShareResourceItem>() {
        @Override
        public ShareResourceItem createFromParcel(Parcel in) {
            return new ShareResourceItem(in);
        }

        @Override
        public ShareResourceItem[] newArray(int size) {
            // Only allocates the array, and every slot starts as null.
            return new ShareResourceItem[size];
        }
    };

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Overrides the parent's getter and returns this class's own name field; the same holds for
     * getId, getCreated and getType below.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public void setCreated(Date created) {
        this.created = created;
    }

    public int getAccessed() {
        return accessed;
    }

    public void setAccessed(int accessed) {
        this.accessed = accessed;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(Date lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Hands out the stored list itself, so changes made by the caller show up in this object and
     * in what is later parcelled.
     */
    public ArrayList<String> getSentToEmails() {
        return sentToEmails;
    }

    public void setSentToEmails(ArrayList<String> sentToEmails) {
        this.sentToEmails = sentToEmails;
    }

    public int getAccessLimit() {
        return accessLimit;
    }

    public void setAccessLimit(int accessLimit) {
        this.accessLimit = accessLimit;
    }

    public Date getAccessUntil() {
        return accessUntil;
    }

    public void setAccessUntil(Date accessUntil) {
        this.accessUntil = accessUntil;
    }

    public boolean isAllowUpload() {
        return allowUpload;
    }

    public void setAllowUpload(boolean allowUpload) {
        this.allowUpload = allowUpload;
    }

    public ArrayList<String> getUploadNotificationEmails() {
        return uploadNotificationEmails;
    }

    public void setUploadNotificationEmails(ArrayList<String> uploadNotificationEmails) {
        this.uploadNotificationEmails = uploadNotificationEmails;
    }

    public boolean isUploadHideContents() {
        return uploadHideContents;
    }

    public void setUploadHideContents(boolean uploadHideContents) {
        this.uploadHideContents = uploadHideContents;
    }

    public boolean isMediaAllowDownload() {
        return mediaAllowDownload;
    }

    public void setMediaAllowDownload(boolean mediaAllowDownload) {
        this.mediaAllowDownload = mediaAllowDownload;
    }

    public boolean isAllowComments() {
        return allowComments;
    }

    public void setAllowComments(boolean allowComments) {
        this.allowComments = allowComments;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

}
