/*
 * Lets the signed-in user edit their profile: nickname, introduction, gender and avatar. On create
 * it fills the form from the locally stored user, and click handlers then drive the edits. Picking
 * an avatar chains two child activities, an image selector and then a clipper, and the clipper's
 * result path is kept in mClipPath and previewed. Saving posts every field, plus the clipped
 * avatar as Base64 when one was picked; on success it stores the returned user locally and closes.
 * The alertDialog field is shared by the gender picker and the saving indicator, so
 * dismissAlertDialog closes whichever is current.
 */
package com.welvivo.swshaiwu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.util.IoUtil;
import com.welvivo.swshaiwu.view.GlideCircleTransform;
import com.welvivo.swshaiwu.view.multiimageselector.MultiImageSelectorActivity;

import java.io.File;
import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class ProfileActivity extends BaseActivity {

    /**
     * Request codes that let onActivityResult tell the selector's result from the clipper's.
     */
    private static final int REQUEST_IMAGE = 1111;
    private static final int REQUEST_CLIP = 2222;
    private TextView tv_baocun;
    private ImageView iv_back;
    private RelativeLayout rl_touxiang;
    private RelativeLayout rl_xingbie;
    private EditText tv_nicheng;
    private TextView tv_xingbie;
    private EditText tv_jieshao;
    private ImageView iv_header;
    private AlertDialog alertDialog;
    /**
     * Gender index sent as "sex": 0 matches the first picker item and 1 the second, and it stays 0
     * when the stored user has no gender.
     */
    private int xingbie;
    /**
     * Last selection from the image selector, passed back as its default list the next time it
     * opens.
     */
    private ArrayList<String> mSelectPath;
    /**
     * Path of the clipped avatar; it stays null until a clip succeeds, and baocun uploads an
     * avatar only when it is non-empty.
     */
    private String mClipPath;

    /**
     * Views must be bound by initView before notifyUser writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTintEnable();
        initView();
        notifyUser();
    }

    /**
     * Copies the stored user into the form; each SW.user(this) call reads the local user.
     */
    private void notifyUser() {
        String name = SW.user(this).getNickname();
        String username = SW.user(this).getUsername();
        String header = SW.user(this).getAvatarImage();
        String gender = SW.user(this).getSex();
        String description = SW.user(this).getIntroduce();
        // Falls back to the account username when no nickname is set.
        if (!TextUtils.isEmpty(name)) {
            tv_nicheng.setText(name);
        } else {
            tv_nicheng.setText(username);
        }
        // Puts the cursor after the prefilled text so typing appends to it.
        tv_nicheng.setSelection(tv_nicheng.getText().length());
        if (!TextUtils.isEmpty(description)) {
            tv_jieshao.setText(description);
        }
        if (!TextUtils.isEmpty(gender)) {
            // The stored sex is a numeric string; "1" shows the second label and any other number
            // shows the first, e.g. "0" shows the first.
            xingbie = Integer.valueOf(gender);
            tv_xingbie.setText(xingbie == 1 ? "女" : "男");
        }
        // A stored avatar URL loads through Glide cropped to a circle, with the bundled
        // placeholder on error; without a URL the placeholder itself is shown circled.
        if (!TextUtils.isEmpty(header)) {
            Glide.with(this).load(header).error(R.mipmap.user_header).transform(new GlideCircleTransform(this)).into(iv_header);
        } else {
            Glide.with(this).load(R.mipmap.user_header).transform(new GlideCircleTransform(this)).into(iv_header);
        }
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_baocun = (TextView) findViewById(R.id.tv_baocun);
        rl_touxiang = (RelativeLayout) findViewById(R.id.rl_touxiang);
        rl_xingbie = (RelativeLayout) findViewById(R.id.rl_xingbie);
        tv_nicheng = (EditText) findViewById(R.id.tv_nicheng);
        tv_xingbie = (TextView) findViewById(R.id.tv_xingbie);
        tv_jieshao = (EditText) findViewById(R.id.tv_jieshao);
        iv_header = (ImageView) findViewById(R.id.iv_header);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_baocun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baocun();
            }
        });
        // Opens the selector for a single image with a camera option; the extras are keys the
        // selector reads.
        rl_touxiang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, MultiImageSelectorActivity.class);
                intent.putExtra("show_camera", true);
                intent.putExtra("max_select_count", 1);
                intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
                // When the selector is opened again, the previously chosen image is preselected.
                if (mSelectPath != null && mSelectPath.size() > 0) {
                    intent.putExtra("default_list", mSelectPath);
                }
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });
        rl_xingbie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two-step avatar flow: a selected image is handed to ClipActivity, and the clipper's
        // output becomes the avatar preview. Results that are not RESULT_OK leave the earlier
        // state untouched.
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Get the result list of select image paths
                mSelectPath = data.getStringArrayListExtra("select_result");
                if (mSelectPath != null && mSelectPath.size() > 0 && !TextUtils.isEmpty(mSelectPath.get(0))) {
                    Intent intent = new Intent(this, ClipActivity.class);
                    // Width and height are both the screen width, which asks for a square clip; on
                    // a 1080-pixel-wide screen both extras are 1080.
                    intent.putExtra("width", getResources().getDisplayMetrics().widthPixels);
                    intent.putExtra("height", getResources().getDisplayMetrics().widthPixels);
                    intent.putExtra("path", mSelectPath.get(0));
                    startActivityForResult(intent, REQUEST_CLIP);
                }
            }
        } else if (requestCode == REQUEST_CLIP) {
            if (resultCode == RESULT_OK) {
                // Only the preview changes here; the file is uploaded later by baocun.
                mClipPath = data.getStringExtra("path");
                Glide.with(this).load(mClipPath).error(R.mipmap.user_header).transform(new GlideCircleTransform(this)).into(iv_header);
            }
        }
    }


    /**
     * Saves the profile. An empty trimmed nickname only shows a toast and sends nothing. Otherwise
     * a non-cancelable loading dialog is shown before the request so the user can't dismiss it
     * while the request runs, and both callbacks close it.
     */
    private void baocun() {
        String nickname = tv_nicheng.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            SW.toast(this, "请输入昵称");
        } else {
            showBaocunAlertDialog();

            RequestParams params = new RequestParams();
            params.add("nickname", nickname);
            // The introduction is sent untrimmed, unlike the nickname.
            params.add("introduce", tv_jieshao.getText().toString());
            params.add("sex", xingbie + "");
            // The avatar is compressed into the app's cache file, read back as bytes and
            // Base64-encoded. With no new clip this field is omitted, so only the text fields and
            // gender are sent.
            if (!TextUtils.isEmpty(mClipPath)) {
                File uploadFile = IoUtil.getSWCacheFile(this);
                IoUtil.compressV1(mClipPath,uploadFile.getAbsolutePath(),128, 128, 100);
                params.add("avatarImageBase64", new String(Base64.encode(IoUtil.File2byte(uploadFile.getAbsolutePath()), Base64.DEFAULT)));
            }
            SW.client().post("http://api.example:80/api/user/updateUserInfo", params, new SwResponseHandler<User>(this, new TypeReference<User>() {
            }) {
                @Override
                public void success(User data) {
                    // Copies the locally stored password onto the returned user before it replaces
                    // the local record, so the saved user keeps it.
                    data.setPsw(SW.user(ProfileActivity.this).getPsw());
                    SW.editUser(ProfileActivity.this, data);
                    dismissAlertDialog();
                    SW.toast(ProfileActivity.this, "更新成功");
                    finish();
                }

                @Override
                public void fail() {
                    // On failure the dialog closes and the form keeps its input, so the user can
                    // retry.
                    dismissAlertDialog();
                }
            });
        }
    }

    /**
     * Shows the gender picker with the current index checked. Tapping an item stores its index,
     * updates the label and closes the picker at once; for example, tapping the second item sets
     * xingbie to 1.
     */
    private void showAlertDialog() {
        alertDialog = new AlertDialog.Builder(this)
                .setSingleChoiceItems(new String[]{"男", "女"}, xingbie, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        xingbie = which;
                        tv_xingbie.setText(xingbie == 1 ? "女" : "男");
                        dismissAlertDialog();
                    }
                }).show();
    }

    /**
     * Blocking progress dialog shown while saving; it is kept in alertDialog so dismissAlertDialog
     * can close it.
     */
    private void showBaocunAlertDialog() {
        View loadingView = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        TextView title = (TextView) loadingView.findViewById(R.id.tv_loadding_text);
        title.setText("正在保存，请稍候...");
        alertDialog = new AlertDialog.Builder(this).setView(loadingView).setCancelable(false).show();
    }

    /**
     * Does nothing when no dialog was created or it is already closed.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
