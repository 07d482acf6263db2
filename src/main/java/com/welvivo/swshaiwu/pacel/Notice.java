/*
 * Bean for one notice entry, filled from JSON by the mapper. Unlike Shaiwu it is not Parcelable,
 * so it cannot be handed to another screen as a Parcelable extra.
 */
package com.welvivo.swshaiwu.pacel;

/**
 * A notice of the 消息 lists. type is "1".."7" as NoticeReceiver's NOTICE_TYPE_*; toContentId is the
 * post id, announceUrl the page of an announcement.
 */
public class Notice {

    private String id;
    /**
     * Held as a string, so checks against it compare text such as "3", not ints.
     */
    private String type;
    /**
     * The sender arrives as a nested User object.
     */
    private User fromUser;
    private String toContentId;
    private String announceUrl;
    private String text;
    /**
     * Kept as the string sent; nothing here parses it.
     */
    private String time;

    public Notice() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public String getToContentId() {
        return toContentId;
    }

    public void setToContentId(String toContentId) {
        this.toContentId = toContentId;
    }

    public String getAnnounceUrl() {
        return announceUrl;
    }

    public void setAnnounceUrl(String announceUrl) {
        this.announceUrl = announceUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
