package com.welvivo.swshaiwu.http;

/**
 * The form fields of a request (loopj's RequestParams, under the app's own name).
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

    public RequestParams() {
        super();
    }
}
