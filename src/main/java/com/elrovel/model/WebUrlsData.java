/*
 * Holds the set of web URLs the server returns, nine strings read from JSON by their @JsonProperty
 * keys, and carries them through a Parcel. Jackson sets the private fields directly because field
 * visibility is ANY, and it skips keys it does not know. The Parcel constructor reads the strings
 * in the same order writeToParcel writes them, which here is also the declaration order. A field
 * added to one method must go in the same spot in the other.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebUrlsData implements Parcelable {

    /**
     * Each URL stays null when the JSON lacks its key, since no default is assigned, and that null
     * survives the Parcel round trip.
     */
    @JsonProperty("filesUrl")
    private String filesUrl;
    @JsonProperty("backupUrl")
    private String backupUrl;
    @JsonProperty("commonUrl")
    private String commonUrl;
    @JsonProperty("accountUrl")
    private String accountUrl;
    @JsonProperty("settingsUrl")
    private String settingsUrl;
    @JsonProperty("backupManagementUrl")
    private String backupManagementUrl;
    @JsonProperty("syncManagementUrl")
    private String syncManagementUrl;
    @JsonProperty("supportUrl")
    private String supportUrl;
    @JsonProperty("wopiUrl")
    private String wopiUrl;

    /**
     * Used by Jackson, which creates the object empty and then fills the fields.
     */
    public WebUrlsData() {
    }

    /**
     * Reads nine strings in the order they were written; writeString handles null, so absent URLs
     * come back null.
     */
    protected WebUrlsData(Parcel in) {
        filesUrl = in.readString();
        backupUrl = in.readString();
        commonUrl = in.readString();
        accountUrl = in.readString();
        settingsUrl = in.readString();
        backupManagementUrl = in.readString();
        syncManagementUrl = in.readString();
        supportUrl = in.readString();
        wopiUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filesUrl);
        dest.writeString(backupUrl);
        dest.writeString(commonUrl);
        dest.writeString(accountUrl);
        dest.writeString(settingsUrl);
        dest.writeString(backupManagementUrl);
        dest.writeString(syncManagementUrl);
        dest.writeString(supportUrl);
        dest.writeString(wopiUrl);
    }

    /**
     * 0 means there are no file descriptors among the contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name, and createFromParcel forwards to the protected
     * constructor.
     */
    public static final Creator<WebUrlsData> CREATOR = new Creator<WebUrlsData>() {
        @Override
        public WebUrlsData createFromParcel(Parcel in) {
            return new WebUrlsData(in);
        }

        @Override
        public WebUrlsData[] newArray(int size) {
            // Only allocates the array, and all slots start null.
            return new WebUrlsData[size];
        }
    };

    public String getFilesUrl() {
        return filesUrl;
    }

    public void setFilesUrl(String filesUrl) {
        this.filesUrl = filesUrl;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public void setBackupUrl(String backupUrl) {
        this.backupUrl = backupUrl;
    }

    public String getCommonUrl() {
        return commonUrl;
    }

    public void setCommonUrl(String commonUrl) {
        this.commonUrl = commonUrl;
    }

    public String getAccountUrl() {
        return accountUrl;
    }

    public void setAccountUrl(String accountUrl) {
        this.accountUrl = accountUrl;
    }

    public String getSettingsUrl() {
        return settingsUrl;
    }

    public void setSettingsUrl(String settingsUrl) {
        this.settingsUrl = settingsUrl;
    }

    public String getBackupManagementUrl() {
        return backupManagementUrl;
    }

    public void setBackupManagementUrl(String backupManagementUrl) {
        this.backupManagementUrl = backupManagementUrl;
    }

    public String getSyncManagementUrl() {
        return syncManagementUrl;
    }

    public void setSyncManagementUrl(String syncManagementUrl) {
        this.syncManagementUrl = syncManagementUrl;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    /**
     * Like the other getters, returns null if the URL was never set by JSON, a setter or a Parcel.
     */
    public String getWopiUrl() {
        return wopiUrl;
    }

    public void setWopiUrl(String wopiUrl) {
        this.wopiUrl = wopiUrl;
    }

}
