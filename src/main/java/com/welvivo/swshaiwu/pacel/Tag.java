/*
 * Tag bean filled from JSON and passed as a Parcelable, either alone by startBiaoqianActivity or
 * in Shaiwu's tags list.
 */
package com.welvivo.swshaiwu.pacel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag (标签).
 */
public class Tag implements Parcelable {

    private String id;
    private String title;

    public Tag() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected Tag(Parcel in) {
        // id then title, the order writeToParcel uses; swapping one side would swap the two values
        // without any error.
        id = in.readString();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
    }

    /**
     * Parcel uses this Creator both for single tags and for createTypedArrayList(Tag.CREATOR).
     */
    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
