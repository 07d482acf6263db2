package com.welvivo.swshaiwu.view.ptr;

import android.view.View;

/**
 * What a PtrFrameLayout asks its owner: may a pull start now, and what to do when a refresh begins.
 */
public interface PtrHandler {

    /**
     * Called once per refresh, on the main thread. The owner ends it with frame.refreshComplete().
     */
    void onRefreshBegin(PtrFrameLayout frame);

    /**
     * Whether a downward pull may start a refresh at this moment.
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);
}
