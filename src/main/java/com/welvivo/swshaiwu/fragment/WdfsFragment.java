/*
 * Keeps all of WdgzFragment's behaviour and changes only the layout, to fragment_ugcfs, and the
 * URL, to Urls.FOLLOWERS.
 */
package com.welvivo.swshaiwu.fragment;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.instrumentation.Urls;

/**
 * 我的粉丝：登录用户的粉丝。退出登录时清空并提示登录。
 */
public class WdfsFragment extends WdgzFragment {

    @Override
    protected int layout() {
        return R.layout.fragment_ugcfs;
    }

    @Override
    protected String url() {
        return Urls.FOLLOWERS;
    }
}
