// Stand-in for ShareSDK's QQ platform name (cn.sharesdk.tencent.qq.QQ); the sign-in
// service is not rebuilt.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
