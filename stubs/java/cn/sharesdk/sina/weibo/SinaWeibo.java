// Stand-in for ShareSDK's 新浪微博 platform name (cn.sharesdk.sina.weibo.SinaWeibo); the sign-in
// service is not rebuilt.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
