package com.welvivo.swshaiwu.instrumentation;

import android.app.Application;

/**
 * Gives SW the application context that its session cookie store needs.
 */
public class SwApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SW.init(this);
    }
}
