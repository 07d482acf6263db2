// Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb): the signed-in local
// account of a Platform stand-in; the sign-in service is not rebuilt.
package cn.sharesdk.framework;

public class PlatformDb {

    String userId;
    String userName;
    String userIcon;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /** The local account has no icon: an empty string. */
    public String getUserIcon() {
        return userIcon;
    }
}
