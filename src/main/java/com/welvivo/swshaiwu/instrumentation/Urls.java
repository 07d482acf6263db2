/*
 * Fixed server endpoint addresses used by the app's HTTP calls. Entries that contain %s are
 * templates: a caller must fill the placeholder with String.format before requesting them. All
 * entries except the last name port 80 explicitly, which is the HTTP default.
 */
package com.welvivo.swshaiwu.instrumentation;

public class Urls {
    /**
     * REGISTER and VERICODE share the user path; registration with a code sits beside the call
     * that sends the code.
     */
    public static final String REGISTER = "http://app.example:80/api/user/registerWithVerificationCode";
    public static final String VERICODE = "http://app.example:80/api/user/sendVerificationCode";
    public static final String LOGIN = "http://app.example:80/api/user/login";
    public static final String LOGOUT = "http://app.example:80/api/user/logout";
    public static final String UPDATEUSERINFO = "http://app.example:80/api/user/updateUserInfo";
    public static final String LOGINWITHTHIRDPART = "http://app.example:80/api/user/loginWithThirdPart";
    public static final String BANNER = "http://app.example:80/api/evaluation/banners";
    public static final String REMEN = "http://app.example:80/api/evaluation/type/hot";
    public static final String ZUIXIN = "http://app.example:80/api/evaluation/type/latest";
    public static final String SAVE = "http://app.example:80/api/goods/save";
    /**
     * The single %s is the path segment after class, so String.format(FENLEI, id) yields the list
     * URL for one class id; FENLEIS is the same base without it.
     */
    public static final String FENLEI = "http://app.example:80/api/evaluation/class/%s";
    public static final String FENLEIS = "http://app.example:80/api/class";
    public static final String GUANZHU = "http://app.example:80/api/evaluation/type/all";
    /**
     * SEARCH carries the keyword as the final segment through %s.
     */
    public static final String SEARCH = "http://app.example:80/api/tag/keyword/%s";
    /**
     * BIAOQIANS is the same path as SEARCH cut off at the trailing slash and has no placeholder,
     * so String.format adds nothing to it.
     */
    public static final String BIAOQIANS = "http://app.example:80/api/tag/keyword/";
    public static final String BIAOQIAN = "http://app.example:80/api/evaluation/tag/%s";
    public static final String COMMENT = "http://app.example:80/api/notice/comment";
    public static final String LIKE = "http://app.example:80/api/notice/like";
    public static final String TRANSFER = "http://app.example:80/api/notice/transfer";
    /**
     * Here the %s sits in the middle of the path, between user and count, so the argument must be
     * a single path segment.
     */
    public static final String COUNT = "http://app.example:80/api/user/%s/count";
    /**
     * DETAIL through DELETE all put the evaluation id in place of %s right after evaluation, then
     * append the action segment.
     */
    public static final String DETAIL = "http://app.example:80/api/evaluation/%s";
    public static final String COMMENTS = "http://app.example:80/api/evaluation/%s/comments";
    public static final String COMMITCOMMENT = "http://app.example:80/api/evaluation/%s/commitComment";
    public static final String REPLYCOMMENT = "http://app.example:80/api/evaluation/%s/replyComment";
    public static final String THUMBUP = "http://app.example:80/api/evaluation/%s/thumbup";
    public static final String TRANS = "http://app.example:80/api/evaluation/%s/transfer";
    public static final String DELETE = "http://app.example:80/api/evaluation/%s/delete";
    public static final String SAVEFOLLOW = "http://app.example:80/api/user/savefollow";
    /**
     * FOLLOW and ALL put the user id after evaluation/user, while FOLLOWEDUSERS and FOLLOWERS put
     * it after user.
     */
    public static final String FOLLOW = "http://app.example:80/api/evaluation/user/%s/follow";
    public static final String FOLLOWEDUSERS = "http://app.example:80/api/user/%s/followedUsers";
    public static final String ALL = "http://app.example:80/api/evaluation/user/%s/all";
    public static final String HOTFOLLOWERS = "http://app.example:80/api/user/hotfollowers";
    public static final String FOLLOWERS = "http://app.example:80/api/user/%s/followers";
    public static final String ANNOUNCE = "http://app.example:80/api/notice/announce";
    /**
     * AUTOLOGIN has no placeholder and sits on the same user path as LOGIN.
     */
    public static final String AUTOLOGIN = "http://app.example:80/api/user/autologin";
    /**
     * 为分类定义
     */
    public static final String ICON = "http://app.example/file/classicon/%s.png";
}
