/*
 * Holds the current user's account details from JSON and passes them through a Parcel. Jackson
 * fills the fields from the keys in @JsonProperty and ignores unknown keys, and the boxed Long and
 * Boolean fields stay null when a key is absent. Because writeLong and writeByte cannot carry
 * null, writeToParcel puts a presence byte before each Long and encodes isAdmin as 0, 1 or 2. The
 * private Parcel constructor decodes these in the same order.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserMeAccountInfo implements Parcelable {
    @JsonProperty("company")
    private String company;
    @JsonProperty("email")
    private String email;
    @JsonProperty("firstName")
    private String firstName;
    /**
     * Boxed, so a reply without this key leaves null rather than 0; the same goes for the other
     * Long fields.
     */
    @JsonProperty("flags")
    private Long flags;
    @JsonProperty("id")
    private String id;
    @JsonProperty("isAdmin")
    private Boolean isAdmin;
    /**
     * Kept as the raw string from the JSON with no date parsing here, and likewise for created.
     */
    @JsonProperty("lastLogin")
    private String lastLogin;
    @JsonProperty("lastName")
    private String lastName;
    @JsonProperty("reservedSpaceSize")
    private Long reservedSpaceSize;
    @JsonProperty("username")
    private String username;
    @JsonProperty("friendlyUsername")
    private String friendlyUsername;
    @JsonProperty("created")
    private String created;
    @JsonProperty("commonRootPermission")
    private Long commonRootPermission;

    public UserMeAccountInfo() {
    }

    /**
     * Private, so only CREATOR builds instances from a Parcel; the reads mirror writeToParcel step
     * for step.
     */
    private UserMeAccountInfo(Parcel in) {
        // A 0 byte means the value was null and no long follows, while any other byte means a long
        // comes next. For example, a reservedSpaceSize of 500 is written as byte 1 then 500.
        if (in.readByte() == 0) {
            commonRootPermission = null;
        } else {
            commonRootPermission = in.readLong();
        }
        if (in.readByte() == 0) {
            reservedSpaceSize = null;
        } else {
            reservedSpaceSize = in.readLong();
        }
        friendlyUsername = in.readString();
        id = in.readString();
        byte tmpIsAdmin = in.readByte();
        // 0 restores null, 1 gives true, and any other byte gives false. False is written as 2 so
        // that it is not confused with null.
        isAdmin = tmpIsAdmin == 0 ? null : tmpIsAdmin == 1;
        if (in.readByte() == 0) {
            flags = null;
        } else {
            flags = in.readLong();
        }
        created = in.readString();
        lastLogin = in.readString();
        email = in.readString();
        username = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        company = in.readString();
    }

    /**
     * The parameter named flags hides the field of the same name, so the field must be reached as
     * this.flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (commonRootPermission == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(commonRootPermission);
        }
        if (reservedSpaceSize == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(reservedSpaceSize);
        }
        dest.writeString(friendlyUsername);
        dest.writeString(id);
        // Null becomes 0, true becomes 1 and false becomes 2, matching the decoding in the Parcel
        // constructor.
        dest.writeByte((byte) (isAdmin == null ? 0 : isAdmin ? 1 : 2));
        // The prefix this. picks the Long field, because the bare name would mean the int
        // parameter.
        if (this.flags == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.flags);
        }
        dest.writeString(created);
        dest.writeString(lastLogin);
        dest.writeString(email);
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(company);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to rebuild instances through the private constructor.
     */
    public static final Creator<UserMeAccountInfo> CREATOR = new Creator<UserMeAccountInfo>() {
        @Override
        public UserMeAccountInfo createFromParcel(Parcel in) {
            return new UserMeAccountInfo(in);
        }

        @Override
        public UserMeAccountInfo[] newArray(int size) {
            return new UserMeAccountInfo[size];
        }
    };

    public Long getCommonRootPermission() {
        return commonRootPermission;
    }

    public void setCommonRootPermission(Long commonRootPermission) {
        this.commonRootPermission = commonRootPermission;
    }

    public Long getReservedSpaceSize() {
        return reservedSpaceSize;
    }

    public void setReservedSpaceSize(Long reservedSpaceSize) {
        this.reservedSpaceSize = reservedSpaceSize;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * May return null, so unboxing it straight into a boolean throws NullPointerException when the
     * reply had no isAdmin.
     */
    public Boolean getAdmin() {
        return isAdmin;
    }

    public void setAdmin(Boolean admin) {
        isAdmin = admin;
    }

    public Long getFlags() {
        return flags;
    }

    public void setFlags(Long flags) {
        this.flags = flags;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getFriendlyUsername() {
        return friendlyUsername;
    }

    public void setFriendlyUsername(String friendlyUsername) {
        this.friendlyUsername = friendlyUsername;
    }
}
