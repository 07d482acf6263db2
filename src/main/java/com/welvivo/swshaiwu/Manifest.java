/*
 * Exposes the app's custom JPUSH_MESSAGE permission name as a string constant.
 */
package com.welvivo.swshaiwu;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.welvivo.swshaiwu.permission.JPUSH_MESSAGE";
    }
}
