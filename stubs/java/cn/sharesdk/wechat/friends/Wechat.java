// Stand-in for ShareSDK's 微信 platform name (cn.sharesdk.wechat.friends.Wechat); the sign-in
// service is not rebuilt.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
