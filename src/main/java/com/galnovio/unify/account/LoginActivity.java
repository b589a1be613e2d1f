/*
 * Builds a login form in code, sends the entered name and password to a SOAP login call through
 * SoapAsyncTask, and reports the outcome to the starting activity through setResult. A confirm
 * click posts LOGIN to mHandler, which opens a progress dialog, and then login() starts the task.
 * Every listener callback posts LOGIN_OVER, so the dialog is dismissed however the call ends. On
 * success the result intent carries the user id and name under SoapAsyncTask's keys with
 * RESULT_OK. The cancel button and the back key both finish with RESULT_CANCELED.
 */
package com.galnovio.unify.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

public class LoginActivity extends Activity {

    /**
     * Message codes for mHandler: LOGIN opens the progress dialog and LOGIN_OVER closes it.
     */
    private static final int LOGIN = 1;

    private static final int LOGIN_OVER = 2;

    /**
     * Non-null only between a LOGIN message and the next LOGIN_OVER; it is cleared after
     * dismissal, so a second LOGIN_OVER does nothing.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("云帆登录");
        setContentView(newContentView());
    }

    /**
     * Treats the back key as a cancel: it reports RESULT_CANCELED, finishes, and returns true so
     * the key is not handled again. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            setResult(RESULT_CANCELED);
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Builds the form without XML as a RelativeLayout in which each view is placed below the
     * previous one by numeric id, ending in a row with confirm and cancel buttons.
     */
    private View newContentView() {
        RelativeLayout rl = new RelativeLayout(getApplicationContext());
        LayoutParams paramsRl = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(paramsRl);

        LayoutParams paramsUsernameLabel = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsUsernameLabel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsUsernameLabel.setMargins(10, 5, 10, 5);
        TextView tvUsername = new TextView(getApplicationContext());
        tvUsername.setLayoutParams(paramsUsernameLabel);
        // Ids 1–4 act as anchors for RelativeLayout.BELOW rules. For example, the password label
        // (below id 2) sits under the username field, and the button row (below id 4) sits under
        // the password field.
        tvUsername.setId(1);
        tvUsername.setText("用户名");

        LayoutParams paramsUsername = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsUsername.addRule(RelativeLayout.BELOW, 1);
        paramsUsername.setMargins(10, 5, 10, 5);
        final EditText inputUsername = new EditText(getApplicationContext());
        inputUsername.setLayoutParams(paramsUsername);
        inputUsername.setSingleLine();
        inputUsername.setId(2);

        LayoutParams paramsPasswordLabel = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsPasswordLabel.addRule(RelativeLayout.BELOW, 2);
        paramsPasswordLabel.setMargins(10, 5, 10, 5);
        TextView tvPassword = new TextView(getApplicationContext());
        tvPassword.setLayoutParams(paramsPasswordLabel);
        tvPassword.setId(3);
        tvPassword.setText("密码");

        LayoutParams paramsPassword = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsPassword.addRule(RelativeLayout.BELOW, 3);
        paramsPassword.setMargins(10, 5, 10, 5);
        final EditText inputPassword = new EditText(getApplicationContext());
        inputPassword.setId(4);
        inputPassword.setSingleLine();
        // Masks the typed characters only on screen; getText() still returns the plain password
        // that is passed to login().
        inputPassword.setTransformationMethod(new PasswordTransformationMethod());
        inputPassword.setLayoutParams(paramsPassword);

        LinearLayout llButtons = new LinearLayout(getApplicationContext());
        LayoutParams paramsButtons = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsButtons.setMargins(10, 5, 10, 5);
        paramsButtons.addRule(RelativeLayout.BELOW, 4);
        llButtons.setLayoutParams(paramsButtons);

        Button confirmButton = new Button(getApplicationContext());
        LinearLayout.LayoutParams paramsConfirm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons have weight 1 inside the LinearLayout's default horizontal row, so they
        // split the spare width evenly.
        paramsConfirm.weight = 1;
        confirmButton.setLayoutParams(paramsConfirm);
        confirmButton.setId(5);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = inputUsername.getText().toString();
                String password = inputPassword.getText().toString();
                // An empty name or password does nothing: no message and no progress dialog. Only
                // with both filled is LOGIN posted and the request started.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    return;
                } else {
                    // Posting LOGIN before starting the task queues the dialog's creation ahead of
                    // the task's completion, which is also delivered on the main thread, so
                    // LOGIN_OVER finds a dialog to dismiss.
                    mHandler.sendEmptyMessage(LOGIN);
                    login(username, password);
                }

            }
        });

        Button cancelButton = new Button(getApplicationContext());
        LinearLayout.LayoutParams paramsCancel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsCancel.weight = 1;
        cancelButton.setLayoutParams(paramsCancel);
        cancelButton.setId(6);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same outcome as the back key in onKeyDown.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        llButtons.addView(confirmButton);
        llButtons.addView(cancelButton);
        rl.addView(tvUsername);
        rl.addView(inputUsername);
        rl.addView(tvPassword);
        rl.addView(inputPassword);
        rl.addView(llButtons);
        return rl;
    }

    /**
     * Runs a new SoapAsyncTask for each attempt. Its listener runs on the main thread after the
     * call and turns the reply into a toast, an activity result, or both.
     */
    private void login(final String username, final String password) {
        SoapAsyncTask task = new SoapAsyncTask();
        task.setResponseListener(new SoapAsyncTask.SoapListener() {

            @Override
            public void onResponse(Object response) {
                // A successful reply is expected as a Vector whose first element is the user id
                // string and whose second is the user name. Anything else, including the null
                // returned when the task skips the call, counts as a general failure.
                if (response != null && (response instanceof Vector<?>)) {
                    @SuppressWarnings("unchecked")
                    Vector<Object> result = (Vector<Object>) response;
                    String userId = (String) result.get(0);
                    // The ids -1, -2 and -3 are error codes, each shown with its own toast while
                    // the activity stays open for a retry. Any other value is taken as a real user
                    // id.
                    if ("-1".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "用户不存在，或者被删除",
                                Toast.LENGTH_LONG).show();
                    } else if ("-2".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "密码错", Toast.LENGTH_LONG).show();
                    } else if ("-3".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "安全提问错", Toast.LENGTH_LONG).show();
                    } else {
                        // Returns the id and name to the caller under SoapAsyncTask.USER_ID and
                        // USER_NAME with RESULT_OK before finishing.
                        Intent data = new Intent();
                        data.putExtra(SoapAsyncTask.USER_ID, userId);
                        data.putExtra(SoapAsyncTask.USER_NAME, (String) result.get(1));
                        setResult(RESULT_OK, data);
                        Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "登录失败，请重试", Toast.LENGTH_LONG).show();
                }

                // Sent after every branch of onResponse, so the dialog closes after success, an
                // error code or a bad reply alike.
                mHandler.sendEmptyMessage(LOGIN_OVER);
            }

            @Override
            public void onError(String faultcode) {
                // faultcode is null when the transport or XML parsing failed, rather than the
                // server returning a SOAP fault.
                Log.d("LoginActivity", "soap faultcode " + faultcode);
                Toast.makeText(getApplicationContext(), "登录失败，请重试", Toast.LENGTH_LONG).show();
                mHandler.sendEmptyMessage(LOGIN_OVER);
            }
        });

        // Seven arguments in the order doInBackground reads them for the login method: method
        // name, username, password, then isuid false, checkques false, questionid 0 and answer
        // null. With fewer than seven, the task would return null without calling the server.
        task.execute(SoapAsyncTask.METHOD_USER_LOGIN,
                username,
                password,
                false,
                false,
                0,
                null);
    }

    /**
     * Keeps all progress-dialog changes on the main thread: LOGIN creates and shows a new dialog
     * owned by this activity, and LOGIN_OVER dismisses it if one is showing.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN:
                    mProgressDialog = new ProgressDialog(LoginActivity.this);
                    mProgressDialog.setMessage("登录中...");
                    mProgressDialog.show();
                    break;
                case LOGIN_OVER:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
