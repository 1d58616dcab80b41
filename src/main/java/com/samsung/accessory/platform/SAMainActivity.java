/*
 * Asks the user, in a dialog that can appear over the lock screen, whether an app may go ahead,
 * and broadcasts the answer. onCreate builds the message from the launching intent, shows it in a
 * non-cancelable AlertDialogFragment and arms a ten-second timeout on dialogHandler. The dialog's
 * buttons call back into doPositiveClick or doNegativeClick, and the timeout counts as a refusal.
 * Each of these three paths calls sendPermissionCheckResult and then finishes, and onDestroy drops
 * any pending timeout. Only acceptance also records the grant and cancels the notification whose
 * id came with the intent.
 */
package com.samsung.accessory.platform;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.samsung.accessory.R;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.logging.SamsungAnalyticsLogging;

public class SAMainActivity extends Activity {
    private static String TAG = "SAMainActivity";
    private int mNotificationId;
    private String mPackageName;
    private final int MSG_TIMEOUT = 1;
    private final long TIMEOUT = 10 * 1000; // 10sec
    private String mAppName;
    private String mBody = "";

    /**
     * Built without a Looper argument, so it runs on the thread that creates the activity. An
     * expired timeout is reported the same way as a reject click.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SALog.i(TAG, "dialogHandler handleMessage() : " + msg.what);
            if (msg.what == MSG_TIMEOUT) {
                sendPermissionCheckResult(false);
                finish();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Intent i = getIntent();
        mAppName = i.getAction();
        // The app name is HTML-escaped because the dialog renders this text with Html.fromHtml. A
        // name such as "<b>X" is therefore shown literally instead of being made bold. When the
        // action is null, String.format inserts the word "null".
        mBody = String.format(getString(R.string.agreement_phrase),
                mAppName == null ? null : TextUtils.htmlEncode(mAppName));
        mPackageName = i.getStringExtra("PACKAGE_NAME");
        // A value of -1 means no notification is tied to this request, and
        // sendPermissionCheckResult then skips cancelling one.
        mNotificationId = i.getIntExtra("NOTI_ID", -1);

        SamsungAnalyticsLogging.insertLog("G004", "onPermissionNotGranted", " PackageName : " + mPackageName);
        showDialog();
        // If no button is pressed within 10,000 ms, MSG_TIMEOUT sends a refusal and closes the
        // activity.
        dialogHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SALog.i(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        SALog.i(TAG, "onDestroy()");
        // Removes the pending timeout so it cannot fire once the activity is destroyed.
        dialogHandler.removeMessages(MSG_TIMEOUT);
        super.onDestroy();
    }

    /**
     * Broadcasts the permission check result and, if granted, registers the permission.
     *
     * @param agree whether the user accepted
     */
    private void sendPermissionCheckResult(boolean agree) {
        if (agree) {
            SAPlatformPermissionUtils.registerPermissionGranted(mPackageName);
            // cancel noti
            if (mNotificationId != -1) {
                SALog.i(TAG, "cancel Notification");
                NotificationManager notiManager = (NotificationManager) SAPlatformUtils.getContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notiManager.cancel(mNotificationId);
            }
        }

        // The broadcast is sent for both answers, and the receiver reads the boolean extra to tell
        // them apart.
        Intent i = new Intent("com.samsung.accessory.PERMISSION_CHECK");
        i.putExtra("PERMISSION_CHECK_RESULT", agree);
        sendBroadcast(i);
    }

    /**
     * show dialog
     */
    void showDialog() {
        // Any earlier fragment tagged "dialog" is removed in the same transaction, so only one
        // consent dialog is shown at a time.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = AlertDialogFragment.newInstance(mBody);
        // Back presses and touches outside the dialog cannot dismiss it, so only a button or the
        // timeout ends the request.
        newFragment.setCancelable(false);
        newFragment.show(ft, "dialog");
    }

    public void doPositiveClick() {
        sendPermissionCheckResult(true);
        finish();
    }

    public void doNegativeClick() {
        sendPermissionCheckResult(false);
        finish();
    }

    /**
     * The class is static, has a no-argument constructor and keeps its text in the arguments
     * Bundle. This lets the framework recreate the fragment, with onCreateDialog reading the text
     * back.
     */
    public static class AlertDialogFragment extends DialogFragment {
        public static AlertDialogFragment newInstance(String text) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("text", text);
            frag.setArguments(args);
            return frag;
        }

        public AlertDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String text = getArguments().getString("text");

            LayoutInflater factory = getActivity().getLayoutInflater();
            final View customView = factory.inflate(R.layout.custom_dialog, null);
            TextView customDialogText = (TextView) customView.findViewById(R.id.dialogtext);
            // On older API levels this uses the single-argument fromHtml, and on newer ones it
            // passes FROM_HTML_MODE_LEGACY.
            if (SAPlatformUtils.isApiLevelBelowNougat()) {
                customDialogText.setText(Html.fromHtml(text));
            } else {
                customDialogText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            }
            customDialogText.setTextColor(Color.BLACK);

            return new AlertDialog.Builder(getActivity())
                    .setView(customView)
                    .setPositiveButton(R.string.accept,
                            new DialogInterface.OnClickListener() {
                                // The host activity is cast to SAMainActivity, so this fragment
                                // must only be shown from that activity.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((SAMainActivity) getActivity()).doPositiveClick();
                                }
                            }
                    )
                    .setNegativeButton(R.string.reject,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((SAMainActivity) getActivity()).doNegativeClick();
                                }
                            }
                    )
                    .create();
        }
    }
}
