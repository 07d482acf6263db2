/*
 * Bean for a push message's JSON, filled through its setters; fields the JSON omits keep their
 * defaults, so type and subType read 0 and the strings stay null.
 */
package com.welvivo.swshaiwu.notice;

/**
 * 推送消息的内容（NoticeReceiver用SW.mapper()读出）
 */
public class PushNotice {
    private String title;
    /**
     * type and subType are ints here, unlike Notice.type, which is held as a string.
     */
    private int type;
    private int subType;
    private String objId;
    private String webUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
