/*
 * Plain JSON bean holding three string ids filled by the mapper; it is not Parcelable, so it
 * cannot go into an Intent as a Parcelable extra.
 */
package com.welvivo.swshaiwu.pacel;

/**
 * The answer to a follow.
 */
public class Follow {

    private String id;
    private String userId;
    private String followedId;

    public Follow() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFollowedId() {
        return followedId;
    }

    public void setFollowedId(String followedId) {
        this.followedId = followedId;
    }
}
