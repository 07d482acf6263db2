package com.welvivo.swshaiwu.pacel;

/**
 * The answer to a like: thumbup is the post's new like count.
 */
public class Thumbup {

    private String thumbup;

    public Thumbup() {
    }

    public String getThumbup() {
        return thumbup;
    }

    public void setThumbup(String thumbup) {
        this.thumbup = thumbup;
    }
}
