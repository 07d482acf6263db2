/*
 * Bean of a user's four counts, kept as the strings the server sends; nothing here parses them, so
 * a caller needing numbers must convert them and allow for null.
 */
package com.welvivo.swshaiwu.pacel;

/**
 * A user's counts: posts, posts liked, people followed, fans.
 */
public class Count {

    private String swcount;
    private String xhcount;
    private String gzcount;
    private String fscount;

    public Count() {
    }

    public String getSwcount() {
        return swcount;
    }

    public void setSwcount(String swcount) {
        this.swcount = swcount;
    }

    public String getXhcount() {
        return xhcount;
    }

    public void setXhcount(String xhcount) {
        this.xhcount = xhcount;
    }

    public String getGzcount() {
        return gzcount;
    }

    public void setGzcount(String gzcount) {
        this.gzcount = gzcount;
    }

    public String getFscount() {
        return fscount;
    }

    public void setFscount(String fscount) {
        this.fscount = fscount;
    }
}
