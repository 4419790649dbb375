/*
 * Carries the file id returned by a resumable upload, reading it from JSON and passing it between
 * Android components as a Parcelable.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unlike most models here, it has no ignoreUnknown annotation, so extra JSON keys are handled
 * however the ObjectMapper is configured.
 */
public class ResumableUploadResponse implements Parcelable {

    public static final Creator<ResumableUploadResponse> CREATOR = new Creator<ResumableUploadResponse>() {
        @Override
        public ResumableUploadResponse createFromParcel(Parcel source) {
            return new ResumableUploadResponse(source);
        }

        @Override
        public ResumableUploadResponse[] newArray(int size) {
            return new ResumableUploadResponse[size];
        }
    };

    @JsonProperty("fileId")
    private String fileId;

    public ResumableUploadResponse() { }

    /**
     * Reads the single string that writeToParcel writes; the two must stay in step.
     */
    protected ResumableUploadResponse(Parcel in) {
        fileId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileId);
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
