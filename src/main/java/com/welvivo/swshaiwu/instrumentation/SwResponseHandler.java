/*
 * Base callback for requests made through SW's clients: subclasses supply success for the decoded
 * data and may override fail, which does nothing by default. The TypeReference tells the shared
 * mapper which T to build from the data node.
 */
package com.welvivo.swshaiwu.instrumentation;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import cz.msebera.android.httpclient.Header;

/**
 * Reads the backend's answer {"code", "msg", "data"}: code 0 hands data to success(); another
 * code toasts msg; no answer or an unreadable one toasts "网络连接失败". Both then call fail().
 */
public abstract class SwResponseHandler<T> extends TextHttpResponseHandler {

    private Context context;
    private TypeReference<T> typeReference;

    public SwResponseHandler(Context context, TypeReference<T> typeReference) {
        this.context = context;
        this.typeReference = typeReference;
    }

    public abstract void success(T data);

    public void fail() {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        T data;
        try {
            JsonNode root = SW.mapper().readTree(responseString);
            // A missing code reads as -1 and is therefore handled as an error, like any non-zero
            // code.
            if (root.path("code").asInt(-1) != 0) {
                SW.toast(context, root.path("msg").asText());
                fail();
                return;
            }
            JsonNode node = root.get("data");
            // An absent or JSON-null data field leads to success(null), so subclasses must accept
            // null.
            data = node == null || node.isNull() ? null
                    : SW.mapper().<T>readValue(node, typeReference);
        } catch (Exception e) {
            // Parse errors take the same path as a failed request, so the same toast shows and
            // fail runs once.
            onFailure(statusCode, headers, responseString, e);
            return;
        }
        // Called outside the try, so an exception thrown by success is not turned into a
        // network-failure toast.
        success(data);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        SW.l(String.valueOf(throwable));
        SW.toast(context, "网络连接失败");
        fail();
    }
}
