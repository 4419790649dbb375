/*
 * Describes a share, with its recipient email addresses, message, password and path. It is read
 * from JSON and passed between components as a Parcelable. Equality and hashing use only the id,
 * and the parcel writes this class's fields after Item's, in an order the Parcel constructor reads
 * back.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * This class has no ignoreUnknown annotation, so unknown JSON keys are handled by the mapper's
 * settings.
 */
public class ShareItem extends Item {

    public static final Parcelable.Creator<ShareItem> CREATOR = new Parcelable.Creator<ShareItem>() {
        @Override
        public ShareItem createFromParcel(Parcel source) {
            return new ShareItem(source);
        }

        @Override
        public ShareItem[] newArray(int size) {
            return new ShareItem[size];
        }
    };

    private static final long serialVersionUID = -5218709667278084130L;

    /**
     * Filled from the JSON key "sentToEmails", not "emails".
     */
    @JsonProperty("sentToEmails")
    private ArrayList<String> emails;

    @JsonProperty("message")
    private String message;

    /**
     * The password is kept as a plain string and is written into the parcel with the other fields.
     */
    @JsonProperty("password")
    private String password;

    @JsonProperty("path")
    private String path;

    public ShareItem() {
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<String> emails) {
        this.emails = emails;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        // Only another ShareItem can be equal, so a ResourceItem with the same id is not equal to
        // it.
        return o instanceof ShareItem && TextUtils.equals(((ShareItem) o).getId(), getId());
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
        // writeStringList records a null list, and createStringArrayList then reads it back as
        // null, so a share with no emails makes the round trip.
        dest.writeStringList(this.emails);
        dest.writeString(this.message);
        dest.writeString(this.password);
        dest.writeString(this.path);
    }

    /**
     * The read order must match writeToParcel: the Item fields first, then emails, message,
     * password and path.
     */
    protected ShareItem(Parcel in) {
        super(in);
        this.emails = in.createStringArrayList();
        this.message = in.readString();
        this.password = in.readString();
        this.path = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
