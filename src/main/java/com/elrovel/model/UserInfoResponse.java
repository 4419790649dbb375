/*
 * Holds a user-info reply. Jackson copies the JSON keys sub, locale and web_url_api straight into
 * the private fields, and the Parcelable methods let the object pass between Android components.
 * The Parcel order is webUrlApi, locale, sub. That differs from the declaration order but is the
 * same in the constructor and writeToParcel, and must stay so.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Field visibility ANY lets Jackson read and write the private fields without getters, and unknown
 * keys in the reply are skipped instead of failing the parse.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfoResponse implements Parcelable {
    @JsonProperty("sub")
    private String sub;
    @JsonProperty("locale")
    private String locale;
    @JsonProperty("web_url_api")
    private String webUrlApi;

    public UserInfoResponse() {
    }

    protected UserInfoResponse(Parcel in) {
        webUrlApi = in.readString();
        locale = in.readString();
        sub = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(webUrlApi);
        dest.writeString(locale);
        dest.writeString(sub);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfoResponse> CREATOR = new Creator<UserInfoResponse>() {
        @Override
        public UserInfoResponse createFromParcel(Parcel in) {
            return new UserInfoResponse(in);
        }

        @Override
        public UserInfoResponse[] newArray(int size) {
            return new UserInfoResponse[size];
        }
    };

    public String getWebUrlApi() {
        return webUrlApi;
    }

    public void setWebUrlApi(String webUrlApi) {
        this.webUrlApi = webUrlApi;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

}
