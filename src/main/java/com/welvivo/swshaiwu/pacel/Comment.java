/*
 * Comment bean filled from JSON and parcelled inside Shaiwu's comments list; its author is itself
 * a Parcelable User nested in it.
 */
package com.welvivo.swshaiwu.pacel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment of a post. time is "yyyy-MM-dd HH:mm:ss".
 */
public class Comment implements Parcelable {

    private String id;
    private User user;
    private String content;
    private String time;

    public Comment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    protected Comment(Parcel in) {
        // Read order must stay id, user, content, time, the same order writeToParcel uses.
        id = in.readString();
        // The author is read with User's class loader, matching writeParcelable below; a null user
        // written there comes back as null.
        user = in.readParcelable(User.class.getClassLoader());
        content = in.readString();
        time = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // flags are passed on, so the nested User is written with the same flags as this comment.
        dest.writeParcelable(user, flags);
        dest.writeString(content);
        dest.writeString(time);
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
