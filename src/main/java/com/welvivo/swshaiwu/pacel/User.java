/*
 * Holds one user's profile as plain strings and lets Android pass it between components as a
 * Parcelable. writeToParcel writes the ten fields in a fixed order, and the Parcel constructor
 * reads them back in that same order. CREATOR is the entry point the platform uses to rebuild
 * single users and arrays of them. Every field is a String, so flags and counts such as isFollowed
 * and thumbupCount travel as text and are not checked here.
 */
package com.welvivo.swshaiwu.pacel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user. username is the mobile number; sex is "0" (男) or "1" (女); isFollowed is
 * "true"/"false" for the session's user; thumbupCount counts the likes received. psw is kept on the
 * phone only.
 */
public class User implements Parcelable {

    private String id;
    private String username;
    private String nickname;
    private String avatarImage;
    private String introduce;
    private String sex;
    private String isFollowed;
    private String thumbupCount;
    private String location;
    private String psw;

    public User() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarImage() {
        return avatarImage;
    }

    public void setAvatarImage(String avatarImage) {
        this.avatarImage = avatarImage;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getIsFollowed() {
        return isFollowed;
    }

    public void setIsFollowed(String isFollowed) {
        this.isFollowed = isFollowed;
    }

    public String getThumbupCount() {
        return thumbupCount;
    }

    public void setThumbupCount(String thumbupCount) {
        this.thumbupCount = thumbupCount;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }

    /**
     * Rebuilds a user from a parcel made by writeToParcel. readString takes values strictly in
     * sequence, so this order must match the writes field for field, or each later field would get
     * its neighbour's value.
     */
    protected User(Parcel in) {
        id = in.readString();
        username = in.readString();
        nickname = in.readString();
        avatarImage = in.readString();
        introduce = in.readString();
        sex = in.readString();
        isFollowed = in.readString();
        thumbupCount = in.readString();
        location = in.readString();
        psw = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads; a new field must go at the same position in
        // both. A null field is written as a null string and reads back as null. psw is written
        // too, so it travels inside the parcel.
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(avatarImage);
        dest.writeString(introduce);
        dest.writeString(sex);
        dest.writeString(isFollowed);
        dest.writeString(thumbupCount);
        dest.writeString(location);
        dest.writeString(psw);
    }

    /**
     * The Parcelable contract needs this public static field, and the platform finds it by the
     * name CREATOR to rebuild users.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            // Used when a parcel holds an array of users; every slot starts as null.
            return new User[size];
        }
    };
}
