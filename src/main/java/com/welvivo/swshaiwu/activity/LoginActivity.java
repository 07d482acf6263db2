/*
 * Login screen with two paths that both end in SW.login, then SW.startWhere with the caller's
 * "where" extra, then finish. The phone path validates the input, sends the mobile number with a
 * hashed password, and logs in on success. The third-party path starts when a button records
 * regType and asks the SDK for that platform's user info. The result comes back as a handler
 * message; on success, snsLogin posts the profile, and only the follow-up autoLogin request
 * actually logs in. A blocking progress dialog covers each network step and is dismissed on every
 * outcome.
 */
package com.welvivo.swshaiwu.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.welvivo.swshaiwu.R;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

public class LoginActivity extends BaseActivity {

	/**
	 * Codes that carry authorization outcomes from the SDK listener to handler; they only need to
	 * be distinct.
	 */
	private static final int MSG_AUTH_CANCEL = 2;
	private static final int MSG_AUTH_ERROR = 3;
	private static final int MSG_AUTH_COMPLETE = 4;
	
	private TextView tv_back;
	private TextView tv_register;
	private EditText et_phone;
	private EditText et_psw;
	private TextView bt_login;

	private ImageView iv_wb;
	private ImageView iv_wx;
	private ImageView iv_qq;

	private LinearLayout ll_sns;

	/**
	 * Set by whichever third-party button was tapped last, and read later by both requests as a
	 * parameter and to choose the analytics event names; only "weibo", "weixin" and "qq" are ever
	 * assigned.
	 */
	private String regType;

	/**
	 * At most one dialog exists at a time, because showAlertDialog dismisses the previous one
	 * before building a new one.
	 */
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTintEnable();
		initView();
		
		ShareSDK.initSDK(this);
		
		MobclickAgent.onEvent(LoginActivity.this, "denglu");
	}
	
	private void initView(){
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_register = (TextView) findViewById(R.id.tv_register);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_psw = (EditText) findViewById(R.id.et_psw);
		bt_login = (TextView) findViewById(R.id.bt_login);

		iv_wb = (ImageView) findViewById(R.id.iv_wb);
		iv_wx = (ImageView) findViewById(R.id.iv_wx);
		iv_qq = (ImageView) findViewById(R.id.iv_qq);

		ll_sns = (LinearLayout) findViewById(R.id.ll_sns);

		iv_wb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "denglu_weibo");
				regType = "weibo";
				authorize(ShareSDK.getPlatform(SinaWeibo.NAME));
			}
		});
		iv_wx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "denglu_weixin");
				regType = "weixin";
				authorize(ShareSDK.getPlatform(Wechat.NAME));
			}
		});
		iv_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "denglu_qq");
				regType = "qq";
				authorize(ShareSDK.getPlatform(QQ.NAME));
			}
		});

		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		tv_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				// The request code 1111 must match the check in onActivityResult, which uses it to
				// pre-fill the phone number.
				startActivityForResult(intent, 1111);
			}
		});

		bt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "denglu_shouji");
				login();
			}
		});
		
		// 禁止第三方登录按钮同时响应多点触摸
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ll_sns.setMotionEventSplittingEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the register screen reports success, its "phone" extra fills the phone field so the
		// user only has to type the password.
		if (requestCode == 1111 && resultCode == RESULT_OK) {
			et_phone.setText(data.getStringExtra("phone"));
		}
	}

	private void authorize(Platform plat) {
		ShareSDK.initSDK(this);
		// 授权回调
		plat.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onComplete(Platform platform, int action,
							HashMap<String, Object> res) {
						// Only the user-info action is forwarded to the handler; results of any
						// other action are ignored.
						if (action == Platform.ACTION_USER_INFOR) {
							Message msg = new Message();
							msg.what = MSG_AUTH_COMPLETE;
							// The message carries the platform's stored account data and the raw
							// response map; the handler reads only the first element.
							msg.obj = new Object[] { platform.getDb(), res };
							handler.sendMessage(msg);
						}
					}

					@Override
					public void onError(Platform platform, int action,
							Throwable t) {
						if (action == Platform.ACTION_USER_INFOR) {
							handler.sendEmptyMessage(MSG_AUTH_ERROR);
						}
						t.printStackTrace();
					}

					@Override
					public void onCancel(Platform platform, int action) {
						if (action == Platform.ACTION_USER_INFOR) {
							handler.sendEmptyMessage(MSG_AUTH_CANCEL);
						}
					}
				});
		plat.SSOSetting(false); // SSO授权，传false默认是客户端授权
		plat.removeAccount(); // 在移除授权状态后可以保证之后的授权操作都会重新请求新的授权
		plat.showUser(null); // 授权并获取用户信息
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity; handleMessage therefore shows toasts and starts requests on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTH_CANCEL: {
				// 取消授权
				Toast.makeText(LoginActivity.this, R.string.auth_cancel,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case MSG_AUTH_ERROR: {
				// 授权失败
				Toast.makeText(LoginActivity.this, R.string.auth_error,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case MSG_AUTH_COMPLETE: {
				// 授权成功
				Toast.makeText(LoginActivity.this, R.string.auth_complete,
						Toast.LENGTH_SHORT).show();

				Object[] objs = (Object[]) msg.obj;
				PlatformDb platDB = (PlatformDb) objs[0];
				snsLogin(platDB);

			}
				break;
			}
		}
	};

	private void snsLogin(final PlatformDb platDB) {
		// The dialog opened here is closed by this request's fail, or later by either outcome of
		// autoLogin, since success here does not close it.
		showAlertDialog();

		RequestParams params = new RequestParams();
		// The gender is always sent as "0"; the nickname, avatar and openid come from the
		// platform's account data.
		params.add("sex", "0");
		params.add("nickname", platDB.getUserName());
		params.add("avatarImage", platDB.getUserIcon());
		params.add("regType", regType);
		params.add("openid", platDB.getUserId());

		SW.client().post("http://service.example:80/api/user/loginWithThirdPart", params, new SwResponseHandler<User>(this,
				new TypeReference<User>() {
		}) {

			@Override
			public void success(User data) {

				// The returned user is not used; a second request with the same openid and regType
				// fetches the user that is then logged in.
				autoLogin(platDB.getUserId());

			}

			@Override
			public void fail() {
				if ("weibo".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_weibo_fail");
				} else if ("weixin".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_weixin_fail");
				} else if ("qq".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_qq_fail");
				}
				dismissAlertDialog();
			}

		});
	}

	private void autoLogin(String userId) {
		RequestParams params = new RequestParams();
		params.add("regType", regType);
		params.add("openid", userId);

		SW.client().post("http://service.example:80/api/user/autologin", params, new SwResponseHandler<User>(this,
				new TypeReference<User>() {
		}) {

			@Override
			public void success(User data) {
				if ("weibo".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_weibo_success");
				} else if ("weixin".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_weixin_success");
				} else if ("qq".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_qq_success");
				}
				SW.login(LoginActivity.this, data);
				dismissAlertDialog();
				SW.toast(LoginActivity.this, "登陆成功");
				// A missing "where" extra defaults to 0, and the value is passed unchanged to
				// SW.startWhere to pick the next screen.
				int where = getIntent().getIntExtra("where", 0);
				SW.startWhere(LoginActivity.this, where);
				finish();

			}

			@Override
			public void fail() {
				if ("weibo".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_weibo_fail");
				} else if ("weixin".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_weixin_fail");
				} else if ("qq".equals(regType)) {
					MobclickAgent.onEvent(LoginActivity.this, "denglu_qq_fail");
				}
				dismissAlertDialog();
			}

		});
	}

	private void login() {
		final String phone = et_phone.getText().toString();
		final String pswText = et_psw.getText().toString();
		// The hash is computed before validation, so the empty checks below test both the typed
		// text and the hashed result.
		final String psw = StringUtil.md5(pswText);

		if (TextUtils.isEmpty(phone)) {
			SW.toast(LoginActivity.this, "请输入手机号");
		} else if (TextUtils.isEmpty(pswText) || TextUtils.isEmpty(psw)) {
			SW.toast(LoginActivity.this, "请输入密码");
		} else {
			showAlertDialog();

			RequestParams params = new RequestParams();
			params.add("mobile", phone);
			params.add("password", psw);

			SW.client().post("http://service.example:80/api/user/login", params, new SwResponseHandler<User>(this,
					new TypeReference<User>() {
			}) {

				@Override
				public void success(User data) {

					// The hash is stored on the returned user before SW.login, so the saved user
					// carries the same value that was sent.
					data.setPsw(psw);
					SW.login(LoginActivity.this, data);
					dismissAlertDialog();
					SW.toast(LoginActivity.this, "登陆成功");
					int where = getIntent().getIntExtra("where", 0);
					SW.startWhere(LoginActivity.this, where);
					finish();
				}

				@Override
				public void fail() {
					dismissAlertDialog();
				}

			});

			
		}
	}

	private void showAlertDialog(){
		dismissAlertDialog();
		View inflate = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
		TextView tv = (TextView)inflate.findViewById(R.id.tv_loadding_text);
		tv.setText("正在登陆，请稍候...");
		// Not cancelable, so the user cannot dismiss it; only dismissAlertDialog or close can
		// remove it.
		alertDialog = new AlertDialog.Builder(this).setView(inflate).setCancelable(false).show();
	}

	private void dismissAlertDialog(){
		if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // The back key goes through close so an open dialog is dismissed and the custom exit
	    // animation runs; returning true stops the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	close();
	    	return true;
		}  
	    return super.onKeyDown(keyCode, event);
	}
	
	private void close(){
		dismissAlertDialog();
		finish();
		// This is called right after finish so the fade and slide animations replace the default
		// exit transition.
		overridePendingTransition(R.anim.act_fade_in, R.anim.slide_out_bottom);
	}
	
}
