/*
 * The same user-post list as UserswFragment, but it loads from Urls.FOLLOW instead of Urls.ALL.
 */
package com.welvivo.swshaiwu.fragment;

import com.welvivo.swshaiwu.instrumentation.Urls;

/**
 * 用户主页：该用户喜欢的晒物（"user"参数）
 */
public class UserxhFragment extends UserswFragment {

	@Override
	protected String url() {
		return Urls.FOLLOW;
	}
}
