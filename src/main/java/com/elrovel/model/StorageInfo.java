/*
 * Holds byte counts of the account's storage, filled by Jackson from "size", "used" and
 * "available" and passed between components as a Parcelable. The boxed Long fields let a missing
 * key stay null, and writeValue and readValue carry that null through the Parcel, so every getter
 * may return null.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Storage size, used and available bytes of the user's account.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageInfo implements Parcelable {
    @JsonProperty("size")
    private Long size;
    @JsonProperty("used")
    private Long used;
    @JsonProperty("available")
    private Long available;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the fields,
     * because the Parcel constructor also exists.
     */
    public StorageInfo() {
    }

    protected StorageInfo(Parcel in) {
        // Read in the same order as written; each readValue returns a Long, or null when null was
        // written.
        size = (Long) in.readValue(Long.class.getClassLoader());
        used = (Long) in.readValue(Long.class.getClassLoader());
        available = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(size);
        dest.writeValue(used);
        dest.writeValue(available);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StorageInfo> CREATOR = new Creator<StorageInfo>() {
        @Override
        public StorageInfo createFromParcel(Parcel in) {
            return new StorageInfo(in);
        }

        @Override
        public StorageInfo[] newArray(int size) {
            return new StorageInfo[size];
        }
    };

    public Long getSize() {
        return size;
    }

    public Long getUsed() {
        return used;
    }

    public Long getAvailable() {
        return available;
    }
}
