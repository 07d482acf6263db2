/*
 * Abstract base that joins a support Fragment with CanScrollVerticallyDelegate and leaves that
 * delegate's methods to concrete subclasses.
 */
package com.welvivo.swshaiwu.fragment;

import android.support.v4.app.Fragment;

import com.welvivo.swshaiwu.view.scrollable.CanScrollVerticallyDelegate;

public abstract class CanScrollFragment extends Fragment implements CanScrollVerticallyDelegate {

}
