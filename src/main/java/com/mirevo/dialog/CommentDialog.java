/*
 * Shows a bottom-anchored reply dialog whose submit button stays disabled until text is typed, and
 * saves the comment in the background. A shared click listener hides the keyboard and dismisses
 * the dialog, and for submit it starts a thread that calls ReplyAPI by post type. The result comes
 * back on the UI thread: a failure shows a toast and reopens the same dialog with the text still
 * in it, while success notifies the callback and shows a toast. The callback is read only when a
 * save ends, so it must be set before then to be notified.
 */
package com.mirevo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.application.R;
import com.mirevo.application.api.ReplyAPI;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.VoiceHelper;

public class CommentDialog {

    /**
     * Optional listener, read when a save finishes; null means no one is notified.
     */
    private CommentCallback mCallback;

    /**
     * Each call builds a new Dialog and view tree, so every open gets fresh listeners bound to the
     * replyID, post type, pid and rootID passed in.
     */
    public void showCommentDialog(final Activity activity, final int replyID,
                                  final Const.PostType mPostType, final int pid, final int rootID) {
        final Dialog mDialog = new Dialog(activity, R.style.dialog);
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.reply_msg_comment, null);
        TextView mTitle = (TextView) dialogView.findViewById(R.id.tv_comment_title);
        mTitle.setText("回复楼主");
        mDialog.setContentView(dialogView);
        mDialog.show();
        mDialog.setCancelable(false);
        // Window attributes are changed after show(); the window is pinned to the bottom at full
        // screen width, and it resizes while the keyboard stays shown.
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        lp.width = activity.getResources().getDisplayMetrics().widthPixels;
        mDialog.onWindowAttributesChanged(lp);

        final EditText editComment = (EditText) mDialog.findViewById(R.id.et_real_comment);

        // One listener serves both cancel and submit and tells them apart by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                // Nothing happens unless some view in the dialog has focus, because the keyboard
                // is hidden with that view's window token.
                View view = mDialog.getCurrentFocus();
                if (null != view) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    mDialog.dismiss();
                    // Any view other than the cancel button counts as submit.
                    if (v.getId() != R.id.iv_cancel_comment) {
                        // The save runs off the UI thread; its outcome is reported back on the UI
                        // thread.
                        new Thread() {
                            @Override
                            public void run() {
                                // Stays null on success, so a null here is what selects the
                                // success path later.
                                String error = null;
                                switch (mPostType) {
                                    case TOPIC:
                                        try {
                                            ReplyAPI.saveTopicPost(activity, replyID, editComment.getText().toString(), rootID, pid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // An exception with no message still yields the
                                            // generic failure text shown in the toast.
                                            error = e.getMessage() == null ? "评论发表失败" : e.getMessage();
                                        }
                                        break;
                                    case ACTIVITY:
                                        try {
                                            ReplyAPI.saveActivityPost(activity, replyID, editComment.getText().toString(), rootID, pid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            error = e.getMessage() == null ? "评论发表失败" : e.getMessage();
                                        }
                                        break;
                                    // For any other post type no save is made, error stays null,
                                    // and the success path runs.
                                    default:
                                        break;
                                }
                                // Copied into a final local so the anonymous Runnable can capture
                                // it.
                                final String failure = error;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed save shows why and reopens the dialog with the
                                        // typed comment; the callback and toast follow a save.
                                        if (failure != null) {
                                            Toast.makeText(activity, failure, Toast.LENGTH_LONG).show();
                                            // Reopening is skipped when the activity is finishing,
                                            // since a dialog cannot be shown over a closing
                                            // activity.
                                            if (!activity.isFinishing()) {
                                                mDialog.show();
                                            }
                                            return;
                                        }
                                        if (mCallback != null) {
                                            mCallback.comment();
                                        }
                                        Toast.makeText(activity, "评论已发表!", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }.start();
                    }
                }
            }
        };
        mDialog.findViewById(R.id.iv_cancel_comment).setOnClickListener(onClickListener);
        // Submit starts disabled and faded to match the empty text field.
        final View submit = mDialog.findViewById(R.id.iv_submit_comment);
        submit.setOnClickListener(onClickListener);
        submit.setClickable(false);
        submit.setAlpha(0.2f);
        editComment.requestFocus();
        // Only onTextChanged acts; for example, typing "a" gives length 1 and enables submit at
        // alpha 1, and deleting it gives length 0 and disables it at alpha 0.2.
        editComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // submit is only enabled while the comment has text
                if (s.length() > 0) {
                    // The guard skips the update when submit is already enabled.
                    if (!submit.isClickable()) {
                        submit.setClickable(true);
                        submit.setAlpha(1f);
                    }
                } else {
                    submit.setClickable(false);
                    submit.setAlpha(0.2f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A long press makes a VoiceHelper tied to the comment field and toggles its popup,
        // anchored on the dialog's root view.
        mDialog.findViewById(R.id.btn_set_mode_voice).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                VoiceHelper voicehelper = new VoiceHelper(v.getContext(), editComment);
                voicehelper.togglePopupWindow(dialogView);
                // Returning false leaves the long press unconsumed, so the view may also handle it
                // as a click.
                return false;
            }
        });
    }

    /**
     * Replaces any earlier callback; passing null turns notification off.
     */
    public void setmCallback(CommentCallback mCallback) {
        this.mCallback = mCallback;
    }


    /**
     * Notified after a submitted comment is saved.
     */
    public interface CommentCallback {
        /**
         * Called on the UI thread after a save that threw no exception, before the success toast.
         */
        void comment();
    }
}
