/*
 * A dialog for writing either a new comment on the item identified by shaiwuId or a reply to an
 * existing Comment. newInstance stores both in the arguments, and onCreateDialog reads them back,
 * builds the input view, pre-fills a reply prefix when a Comment is given, and raises the
 * keyboard. send checks the text, hides the keyboard, schedules the dialog's dismissal and shows a
 * non-cancelable progress dialog. It then calls commit, which posts to the comment or reply
 * endpoint. The host activity must implement CommentListener, because onAttach casts it and a
 * successful post is reported through it.
 */
package com.welvivo.swshaiwu.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Comment;

import org.codehaus.jackson.type.TypeReference;

public class CommentDialogFragment extends DialogFragment {

    private EditText et_comment;
    private String shaiwuId;
    private Comment comment;
    private AlertDialog alertDialog;
    private CommentListener commentListener;


    /**
     * Pass a null comment for a top-level comment and a non-null one to reply. Storing both in the
     * arguments lets them survive fragment recreation.
     */
    public static CommentDialogFragment newInstance(String shaiwuId, Comment comment) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("shaiwuId", shaiwuId);
        bundle.putParcelable("comment", comment);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement CommentListener.
        commentListener = (CommentListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are re-read on each dialog creation, so the fields always match what
        // newInstance stored.
        shaiwuId = getArguments().getString("shaiwuId");
        comment = getArguments().getParcelable("comment");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_comment, null);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        TextView bt_send = (TextView) view.findViewById(R.id.bt_send);
        et_comment = (EditText) view.findViewById(R.id.et_comment);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden first, and the dismissal is deferred by 100 ms on the
                // EditText's message queue.
                imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
                et_comment.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);
            }
        });
        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        // In reply mode the prefix names the target user by nickname, falling back to username
        // when the nickname is null or empty.
        if (comment != null) {
            String name = comment.getUser().getNickname();
            if (TextUtils.isEmpty(name)) {
                name = comment.getUser().getUsername();
            }
            et_comment.setText("回复@" + name + "：");
            // Moves the cursor after the prefix so typed text follows it.
            et_comment.setSelection(et_comment.getText().length());
        }
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_dialog);
        dialog.setTitle(null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The keyboard is requested 300 ms later, after the dialog has been shown, and forced so
        // it appears without a tap.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_comment, InputMethodManager.SHOW_FORCED);
            }
        }, 300);

        return dialog;
    }

    /**
     * Empty text shows a toast and keeps the dialog open. The reply prefix counts as text, so a
     * reply containing only the prefix is still sent.
     */
    private void send() {
        String comment = et_comment.getText().toString();
        if (TextUtils.isEmpty(comment)) {
            SW.toast(getActivity(), "请输入评论");
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
        et_comment.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 100);
        // The progress dialog appears before the request starts and is closed by commit's success
        // or failure callback.
        showAlertDialog();
        commit(comment);
    }

    /**
     * For a reply, the target user's id and comment id are added and the reply endpoint is used;
     * otherwise only the content is sent to the commit endpoint. In both cases shaiwuId fills the
     * %s in the URL.
     */
    private void commit(String comment) {
        RequestParams params = new RequestParams();
        params.add("content", comment);
        if (this.comment != null) {
            params.add("replayUserId", this.comment.getUser().getId());
            params.add("replayCommentId", this.comment.getId());
        }
        String url = this.comment == null ? "http://api.example:80/api/evaluation/%s/commitComment"
                : "http://api.example:80/api/evaluation/%s/replyComment";

        SW.client().post(String.format(url, shaiwuId), params, new SwResponseHandler<Comment>(getActivity(), new TypeReference<Comment>() {
        }) {
            @Override
            public void success(Comment comment) {
                dismissAlertDialog();
                // The listener receives the Comment object returned by the server, not the text
                // that was typed.
                commentListener.onCommitSuccess(comment);
            }

            @Override
            public void fail() {
                dismissAlertDialog();
            }
        });
    }

    private void showAlertDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog, null);
        TextView tv = (TextView) v.findViewById(R.id.tv_loadding_text);
        tv.setText("正在发表，请稍候...");
        alertDialog = new AlertDialog.Builder(getActivity()).setView(v).setCancelable(false).show();
    }

    private void dismissAlertDialog() {
        // Guards against the progress dialog never having been created or already being closed.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Implemented by the host activity to learn about a successfully posted comment.
     */
    public interface CommentListener {
        public void onCommitSuccess(Comment comment);
    }
}
