/*
 * Wraps one int code, expected to be EVENT_ZUIXIN or EVENT_WDSW, though the constructor accepts
 * any value.
 */
package com.welvivo.swshaiwu.event;

public class TabEvent {

    public static final int EVENT_ZUIXIN = 0;
    public static final int EVENT_WDSW = 1;
    private int event;

    public TabEvent(int event) {
        this.event = event;
    }

    public int getEvent() {
        return event;
    }
}
