/*
 * Handles JPush broadcasts, acting only on custom messages. The message extras are JSON whose
 * "data" field holds a nested JSON string, which is mapped to a PushNotice. The push type picks
 * the extras that tell MainActivity where to go. Notice-type pushes also set a "reddot" preference
 * flag and post a RedDotEvent. A notification is then shown whose id and PendingIntent request
 * code are both the push type.
 */
package com.welvivo.swshaiwu.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import cn.jpush.android.api.JPushInterface;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.entrance.MainActivity;
import com.welvivo.swshaiwu.event.RedDotEvent;
import com.welvivo.swshaiwu.instrumentation.SW;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

public class NoticeReceiver extends BroadcastReceiver {

    private static final String TAG = "JPush";

    /**
     * Compared against PushNotice.getType(); the same value also serves as the notification id.
     */
    public static final int PUSH_TYPE_EVA = 1;
    public static final int PUSH_TYPE_COMMENT = 2;
    public static final int PUSH_TYPE_USER = 3;
    public static final int PUSH_TYPE_NOTICE = 4;
    public static final int PUSH_TYPE_WEB = 5;

    /**
     * Sent to MainActivity as the "jumpType" extra.
     */
    public static final int JUMP_TYPE_DETAIL = 1;
    public static final int JUMP_TYPE_WEB = 2;
    public static final int JUMP_TYPE_REDDOT = 3;


    /**
     * 个人中心消息类型
     */
    public static final int NOTICE_TYPE_LIKE = 1;

    /**
     * The NOTICE_TYPE values are matched against PushNotice.getSubType() for PUSH_TYPE_NOTICE
     * messages and pick which message tab's flag to set.
     */
    public static final int NOTICE_TYPE_TRANSFER = 2;

    public static final int NOTICE_TYPE_FOLLOW = 3;

    public static final int NOTICE_TYPE_COMMENT_NEW = 4;

    public static final int NOTICE_TYPE_COMMENT_REPLY = 5;

    public static final int NOTICE_TYPE_COMMENT_THUMBUP = 6;

    public static final int NOTICE_TYPE_ANNOUNCE = 7;


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Only ACTION_MESSAGE_RECEIVED leads to any work; the other branches read values and
        // return.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            // The extras string may be missing or malformed; handleMsg's catch absorbs the
            // resulting exception, so no notification appears.
            handleMsg(context, extras);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);

        }
    }



    private void handleMsg(Context context, String extras) {
        try {
            // getString throws JSONException when "data" is absent, which is caught below.
            JSONObject jsonObject = new JSONObject(extras);
            String dataStr = jsonObject.getString("data");
            // The anonymous TypeReference subclass carries the full generic type to the Jackson
            // mapper.
            PushNotice pn = SW.mapper().readValue(dataStr, new
                    TypeReference<PushNotice>() {
                    });
            String title = pn.getTitle();
            Intent intent = new Intent(context, MainActivity.class);
            int type = pn.getType();
            // The comment, user and unknown types add no extras, so a tap on their notification
            // just opens MainActivity.
            switch (type) {
                case PUSH_TYPE_EVA:
                    intent.putExtra("jumpType", JUMP_TYPE_DETAIL);
                    intent.putExtra("objId", pn.getObjId());
                    break;
                case PUSH_TYPE_COMMENT:
                    break;
                case PUSH_TYPE_USER:
                    break;
                case PUSH_TYPE_NOTICE:
                    int subType = pn.getSubType();
                        // Maps each subtype to a message tab: 7 and 3 set "3_0", 4, 5 and 6 set
                        // "3_1", 2 sets "3_2", and 1 sets "3_3". Any other subtype sets no flag
                        // but still posts the event and the red-dot jump.
                        switch (subType) {
                            case NOTICE_TYPE_ANNOUNCE:
                            case NOTICE_TYPE_FOLLOW:
                                context.getSharedPreferences("reddot", Context
                                        .MODE_PRIVATE).edit().putBoolean("3_0", true).commit();
                                break;
                            case NOTICE_TYPE_COMMENT_NEW:
                            case NOTICE_TYPE_COMMENT_REPLY:
                            case NOTICE_TYPE_COMMENT_THUMBUP:
                                context.getSharedPreferences("reddot", Context
                                        .MODE_PRIVATE).edit().putBoolean("3_1", true).commit();
                                break;
                            case NOTICE_TYPE_TRANSFER:
                                context.getSharedPreferences("reddot", Context
                                        .MODE_PRIVATE).edit().putBoolean("3_2", true).commit();
                                break;
                            case NOTICE_TYPE_LIKE:
                                context.getSharedPreferences("reddot", Context
                                        .MODE_PRIVATE).edit().putBoolean("3_3", true).commit();
                                break;
                        }

                    // MessageFragment reacts to this event by rereading the flags and redrawing
                    // its tab dots.
                    EventBus.getDefault().post(new RedDotEvent());
                    intent.putExtra("jumpType", JUMP_TYPE_REDDOT);
                    break;
                case PUSH_TYPE_WEB:
                    intent.putExtra("jumpType", JUMP_TYPE_WEB);
                    intent.putExtra("url", pn.getWebUrl());
                    break;
                default:
                    break;
            }
            // Request code equals the type, and FLAG_UPDATE_CURRENT replaces the extras of an
            // existing PendingIntent. So two type-1 pushes share one intent, and tapping opens the
            // objId of the later push.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification dismisses itself on tap and uses the default sound, vibration and
            // lights.
            Notification notification = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            // Using the type as the id means each push type shows at most one notification, with
            // the newest replacing the older one.
            manager.cancel(type);
            manager.notify(type, notification);
        } catch (Exception e) {
            // Any parse, mapping or null failure is printed and that push is dropped without a
            // notification.
            e.printStackTrace();
        }

    }
}
