/*
 * Post bean that the mapper fills from JSON and that screens receive as a Parcelable extra, as
 * SW's startDetailActivity and startTransActivity pass it. Its nested objects (the author User,
 * the ClassEntity, and the lists of Photo, Tag, Goods, User and Comment) are all Parcelable and
 * are parcelled inside it, so one Shaiwu carries the whole tree. The Parcel constructor and
 * writeToParcel must list all 21 fields in the same order.
 */
package com.welvivo.swshaiwu.pacel;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/**
 * A post (晒物). Counts and flags are strings as the server sends them: grade "4.5",
 * isThumbuped / isFollowed (author followed by me) / isTransfer "true" or "false". thumbupers and
 * comments come with the detail only. On a repost entry, tNickname, tAvatarImage and tTransferText
 * tell who reposted it, with what words.
 */
public class Shaiwu implements Parcelable {

    private String id;
    /**
     * The post's author, parcelled as a nested User.
     */
    private User user;
    private String title;
    private String content;
    private String time;
    private String grade;
    private ClassEntity classEntity;
    /**
     * Lists stay null when the JSON leaves them out; writeTypedList and createTypedArrayList keep
     * a null list null, not empty, across a parcel.
     */
    private ArrayList<Photo> photos;
    private ArrayList<Tag> tags;
    private ArrayList<Goods> goodses;
    private String location;
    /**
     * Counts are strings, so a changed number must be written back as text, for example "12"
     * becoming "13".
     */
    private String thumbupCount;
    private String commentCount;
    /**
     * Flags are text, so code testing them must compare with "true" and allow for null when the
     * field was absent.
     */
    private String isThumbuped;
    private String isFollowed;
    private ArrayList<User> thumbupers;
    private ArrayList<Comment> comments;
    private String isTransfer;
    private String tNickname;
    private String tAvatarImage;
    private String tTransferText;

    public Shaiwu() {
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public ClassEntity getClassEntity() {
        return classEntity;
    }

    public void setClassEntity(ClassEntity classEntity) {
        this.classEntity = classEntity;
    }

    public ArrayList<Photo> getPhotos() {
        // Getters return the stored list itself, so a caller's changes to it change this post.
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public ArrayList<Goods> getGoodses() {
        return goodses;
    }

    public void setGoodses(ArrayList<Goods> goodses) {
        this.goodses = goodses;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getThumbupCount() {
        return thumbupCount;
    }

    public void setThumbupCount(String thumbupCount) {
        this.thumbupCount = thumbupCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getIsThumbuped() {
        return isThumbuped;
    }

    public void setIsThumbuped(String isThumbuped) {
        this.isThumbuped = isThumbuped;
    }

    public String getIsFollowed() {
        return isFollowed;
    }

    public void setIsFollowed(String isFollowed) {
        this.isFollowed = isFollowed;
    }

    public ArrayList<User> getThumbupers() {
        return thumbupers;
    }

    public void setThumbupers(ArrayList<User> thumbupers) {
        this.thumbupers = thumbupers;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public String getIsTransfer() {
        return isTransfer;
    }

    public void setIsTransfer(String isTransfer) {
        this.isTransfer = isTransfer;
    }

    public String gettNickname() {
        return tNickname;
    }

    public void settNickname(String tNickname) {
        this.tNickname = tNickname;
    }

    public String gettAvatarImage() {
        return tAvatarImage;
    }

    public void settAvatarImage(String tAvatarImage) {
        this.tAvatarImage = tAvatarImage;
    }

    public String gettTransferText() {
        return tTransferText;
    }

    public void settTransferText(String tTransferText) {
        this.tTransferText = tTransferText;
    }

    /**
     * Reads the 21 fields in exactly the order writeToParcel writes them; any field added, removed
     * or moved must change both lists together, or later values land in the wrong fields.
     */
    protected Shaiwu(Parcel in) {
        id = in.readString();
        // Nested Parcelables are read with their own class's loader so the Parcel can instantiate
        // them.
        user = in.readParcelable(User.class.getClassLoader());
        title = in.readString();
        content = in.readString();
        time = in.readString();
        grade = in.readString();
        classEntity = in.readParcelable(ClassEntity.class.getClassLoader());
        // Each list is rebuilt with its element type's CREATOR, which must match the element type
        // given to writeTypedList.
        photos = in.createTypedArrayList(Photo.CREATOR);
        tags = in.createTypedArrayList(Tag.CREATOR);
        goodses = in.createTypedArrayList(Goods.CREATOR);
        location = in.readString();
        thumbupCount = in.readString();
        commentCount = in.readString();
        isThumbuped = in.readString();
        isFollowed = in.readString();
        thumbupers = in.createTypedArrayList(User.CREATOR);
        comments = in.createTypedArrayList(Comment.CREATOR);
        isTransfer = in.readString();
        tNickname = in.readString();
        tAvatarImage = in.readString();
        tTransferText = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // Passing flags on lets the nested User and ClassEntity write with the same flags as this
        // post.
        dest.writeParcelable(user, flags);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(time);
        dest.writeString(grade);
        dest.writeParcelable(classEntity, flags);
        // writeTypedList writes each element's fields with no class name in front, which is why
        // the reader must name the matching CREATOR for photos, tags, goodses, thumbupers and
        // comments.
        dest.writeTypedList(photos);
        dest.writeTypedList(tags);
        dest.writeTypedList(goodses);
        dest.writeString(location);
        dest.writeString(thumbupCount);
        dest.writeString(commentCount);
        dest.writeString(isThumbuped);
        dest.writeString(isFollowed);
        dest.writeTypedList(thumbupers);
        dest.writeTypedList(comments);
        dest.writeString(isTransfer);
        dest.writeString(tNickname);
        dest.writeString(tAvatarImage);
        dest.writeString(tTransferText);
    }

    /**
     * The Creator that Intent extras use to rebuild a Shaiwu from a Parcel.
     */
    public static final Creator<Shaiwu> CREATOR = new Creator<Shaiwu>() {
        @Override
        public Shaiwu createFromParcel(Parcel in) {
            return new Shaiwu(in);
        }

        @Override
        public Shaiwu[] newArray(int size) {
            return new Shaiwu[size];
        }
    };
}
