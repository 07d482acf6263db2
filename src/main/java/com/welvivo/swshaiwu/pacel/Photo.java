/*
 * Single-URL bean that Shaiwu carries in its photos list and parcels with
 * createTypedArrayList(Photo.CREATOR).
 */
package com.welvivo.swshaiwu.pacel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo of a post.
 */
public class Photo implements Parcelable {

    private String url;

    public Photo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    protected Photo(Parcel in) {
        // A null url survives the round trip, since writeString and readString both handle null.
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    /**
     * The Creator Parcel uses to rebuild each Photo of the list.
     */
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
