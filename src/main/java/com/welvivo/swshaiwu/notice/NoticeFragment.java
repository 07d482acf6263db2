/*
 * Base type for the notice tabs; refresh and notifyRedDot do nothing unless overridden.
 */
package com.welvivo.swshaiwu.notice;

import android.support.v4.app.Fragment;

public class NoticeFragment extends Fragment{
    public void refresh() {
    }

    public void notifyRedDot() {
    }
}
