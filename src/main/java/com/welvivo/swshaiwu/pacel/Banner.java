package com.welvivo.swshaiwu.pacel;

/**
 * A banner of the 热门 carousel: its picture and the page it opens.
 */
public class Banner {

    private String imageUrl;
    private String webUrl;

    public Banner() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
