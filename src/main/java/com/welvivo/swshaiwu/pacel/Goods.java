/*
 * Goods-link bean filled from JSON and carried as a Parcelable inside Shaiwu's goodses list.
 */
package com.welvivo.swshaiwu.pacel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A goods link (物品) of a post; mallName is taken from the link's host.
 */
public class Goods implements Parcelable {

    private String id;
    private String mallName;
    private String oriUrl;

    public Goods() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMallName() {
        return mallName;
    }

    public void setMallName(String mallName) {
        this.mallName = mallName;
    }

    public String getOriUrl() {
        return oriUrl;
    }

    public void setOriUrl(String oriUrl) {
        this.oriUrl = oriUrl;
    }

    protected Goods(Parcel in) {
        // Read order id, mallName, oriUrl must match writeToParcel; since all three are strings, a
        // mismatch would silently put values into the wrong fields.
        id = in.readString();
        mallName = in.readString();
        oriUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(mallName);
        dest.writeString(oriUrl);
    }

    /**
     * This Creator lets Shaiwu rebuild its goodses list through
     * createTypedArrayList(Goods.CREATOR).
     */
    public static final Creator<Goods> CREATOR = new Creator<Goods>() {
        @Override
        public Goods createFromParcel(Parcel in) {
            return new Goods(in);
        }

        @Override
        public Goods[] newArray(int size) {
            return new Goods[size];
        }
    };
}
