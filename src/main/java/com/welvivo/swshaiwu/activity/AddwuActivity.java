/*
 * Submits a goods link typed by the user to the goods save endpoint and returns the saved Goods to
 * the caller. When a Goods arrives under "goods", its original URL prefills the text field with
 * the cursor at the end. The publish button shows a progress dialog the user cannot cancel and
 * posts the trimmed text as "goodsUrl". On success it returns the server's Goods with RESULT_OK.
 * On failure only the dialog is closed, so the user can edit the link and retry.
 */
package com.welvivo.swshaiwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Goods;

import org.codehaus.jackson.type.TypeReference;

public class AddwuActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView bt_addwu;
    private EditText et_addwu;

    private Goods goods;

    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addwu);
        setTintEnable();

        try {
            goods = getIntent().getParcelableExtra("goods");
        }catch (Exception e){
            e.printStackTrace();
        }

        // initView must run before the prefill below, because the prefill uses et_addwu.
        initView();

        if(goods!=null){
            et_addwu.setText(goods.getOriUrl());
            et_addwu.setSelection(et_addwu.getText().length());
        }
    }

    private void initView(){
        iv_back = (ImageView) findViewById(R.id.iv_back);
        bt_addwu = (TextView) findViewById(R.id.bt_addwu);
        et_addwu = (EditText) findViewById(R.id.et_addwu);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bt_addwu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWu();
            }
        });
    }

    private void addWu(){
        // The dialog cannot be cancelled, so it stays until success or fail dismisses it.
        showAlertDialog();
        RequestParams params=new RequestParams();
        params.add("goodsUrl", et_addwu.getText().toString().trim());
        SW.client().post("http://app.goods-share.example:80/api/goods/save", params, new SwResponseHandler<Goods>(this,new TypeReference<Goods>(){}) {
            @Override
            public void success(Goods data) {
                dismissAlertDialog();
                Intent intent=new Intent();
                intent.putExtra("goods", data);
                setResult(RESULT_OK, intent);
                // The activity finishes only on success, and the result carries the Goods parsed
                // from the response, not the one passed in.
                finish();
            }

            @Override
            public void fail() {
                dismissAlertDialog();
            }
        });
    }

    private void showAlertDialog(){
        View inflate=LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        ((TextView) inflate.findViewById(R.id.tv_loadding_text)).setText("正在发布，请稍候...");
        alertDialog=new AlertDialog.Builder(this).setView(inflate).setCancelable(false).show();
    }

    private void dismissAlertDialog(){
        // The null and isShowing checks make this do nothing when no dialog was created or it has
        // already closed.
        if(null!=alertDialog&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }
}
