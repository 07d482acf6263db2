/*
 * Carries a login state, TYPE_LOGIN or TYPE_LOGOUT, which GuanzhuFragment handles in
 * onEventMainThread.
 */
package com.welvivo.swshaiwu.event;

public class UserEvent {

    public static final int TYPE_LOGOUT = 0;
    public static final int TYPE_LOGIN = 1;

    private int type;

    public int getType() {
        return type;
    }

    public UserEvent(int type) {
        this.type = type;
    }
}
