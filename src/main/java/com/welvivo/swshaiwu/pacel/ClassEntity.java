/*
 * Category bean filled from JSON and carried as a Parcelable, either alone as startFenleiActivity
 * passes it or nested inside a Shaiwu.
 */
package com.welvivo.swshaiwu.pacel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category (分类). iconImage is a name; the icon is /file/classicon/{name}.png.
 */
public class ClassEntity implements Parcelable {

    private String id;
    private String title;
    private String iconImage;

    public ClassEntity() {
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

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    protected ClassEntity(Parcel in) {
        // Fields are read in the order writeToParcel writes them; a new field must go in at the
        // same place in both methods.
        id = in.readString();
        title = in.readString();
        iconImage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(iconImage);
    }

    /**
     * The static Creator the Parcel framework uses to rebuild ClassEntity objects, including the
     * one nested in a Shaiwu.
     */
    public static final Creator<ClassEntity> CREATOR = new Creator<ClassEntity>() {
        @Override
        public ClassEntity createFromParcel(Parcel in) {
            return new ClassEntity(in);
        }

        @Override
        public ClassEntity[] newArray(int size) {
            return new ClassEntity[size];
        }
    };
}
