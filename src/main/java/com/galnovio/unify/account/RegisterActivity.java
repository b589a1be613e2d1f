/*
 * Builds a registration form in code, checks the input locally, and sends the name, password and
 * email to the SOAP register call through SoapAsyncTask, returning the new user id to the caller.
 * A confirm click checks, in order, that all four fields are filled, that the two passwords are
 * equal, and that the email matches EMAIL_ADDRESS_PATTERN. Only then does it post REGISTER to
 * mHandler to show a progress dialog and call register(). Every listener callback posts
 * REGISTER_OVER, so the dialog closes on any outcome. Success sets RESULT_OK with only the user id
 * and finishes; the cancel button sets RESULT_CANCELED.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

public class RegisterActivity extends Activity {

    private static final String EMAIL_ADDRESS_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

    /**
     * Message codes for mHandler: REGISTER shows the progress dialog and REGISTER_OVER dismisses
     * it.
     */
    private static final int REGISTER = 1;

    private static final int REGISTER_OVER = 2;

    /**
     * Set by REGISTER and cleared by REGISTER_OVER, so a REGISTER_OVER that arrives when no dialog
     * exists is ignored.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("云帆注册");
        setContentView(newContentView());
    }

    /**
     * Uses the same id-chained RelativeLayout scheme as the login form, extended with a
     * confirm-password field and an email field. The whole form is wrapped in a ScrollView so it
     * can scroll when it does not fit the screen.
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
        // Ids 1–8 chain the rows: each label sits BELOW the previous field and each field BELOW
        // its label. For example, the email label (id 7) sits below the confirm-password field (id
        // 6), and the button row sits below the email field (id 8). Changing an id means updating
        // every rule that points to it.
        tvUsername.setId(1);
        tvUsername.setText("用户名");

        LayoutParams paramsUsername = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsUsername.addRule(RelativeLayout.BELOW, 1);
        paramsUsername.setMargins(10, 5, 10, 5);
        final EditText etUsername = new EditText(getApplicationContext());
        etUsername.setLayoutParams(paramsUsername);
        etUsername.setSingleLine();
        etUsername.setId(2);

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
        final EditText etPassword = new EditText(getApplicationContext());
        etPassword.setId(4);
        etPassword.setSingleLine();
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        etPassword.setLayoutParams(paramsPassword);

        LayoutParams paramsRePasswordLabel = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsRePasswordLabel.addRule(RelativeLayout.BELOW, 4);
        paramsRePasswordLabel.setMargins(10, 5, 10, 5);
        TextView tvRePassword = new TextView(getApplicationContext());
        tvRePassword.setLayoutParams(paramsRePasswordLabel);
        tvRePassword.setId(5);
        tvRePassword.setText("确认密码");

        LayoutParams paramsRePassword = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsRePassword.addRule(RelativeLayout.BELOW, 5);
        paramsRePassword.setMargins(10, 5, 10, 5);
        final EditText etRePassword = new EditText(getApplicationContext());
        etRePassword.setId(6);
        etRePassword.setSingleLine();
        // The confirm field is masked like the password, so both are typed unseen; the equality
        // check in the click handler is the only comparison between them.
        etRePassword.setTransformationMethod(new PasswordTransformationMethod());
        etRePassword.setLayoutParams(paramsRePassword);

        LayoutParams paramsEmailLabel = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsEmailLabel.addRule(RelativeLayout.BELOW, 6);
        paramsEmailLabel.setMargins(10, 5, 10, 5);
        TextView tvEmail = new TextView(getApplicationContext());
        tvEmail.setLayoutParams(paramsEmailLabel);
        tvEmail.setId(7);
        tvEmail.setText("邮件");

        LayoutParams paramsEmailAddress = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsEmailAddress.addRule(RelativeLayout.BELOW, 7);
        paramsEmailAddress.setMargins(10, 5, 10, 5);
        final EditText etEmail = new EditText(getApplicationContext());
        etEmail.setId(8);
        etEmail.setSingleLine();
        etEmail.setLayoutParams(paramsEmailAddress);

        LinearLayout llButtons = new LinearLayout(getApplicationContext());
        LayoutParams paramsButtons = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsButtons.setMargins(10, 5, 10, 5);
        paramsButtons.addRule(RelativeLayout.BELOW, 8);
        llButtons.setLayoutParams(paramsButtons);

        Button confirmButton = new Button(getApplicationContext());
        LinearLayout.LayoutParams paramsConfirm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons have weight 1 in the horizontal row, so they share the spare width equally.
        paramsConfirm.weight = 1;
        confirmButton.setLayoutParams(paramsConfirm);
        confirmButton.setId(9);
        confirmButton.setText("注册");
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = etUsername.getText().toString();
                String password = etPassword.getText().toString();
                String rePassword = etRePassword.getText().toString();
                String email = etEmail.getText().toString();

                // Any empty field ends the click silently, with no toast and no dialog.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
                        || TextUtils.isEmpty(rePassword) || TextUtils.isEmpty(email)) {
                    return;
                } else {
                    // The password mismatch is checked before the email format, so a user with
                    // both problems sees only the password toast first.
                    if (!password.equals(rePassword)) {
                        Toast.makeText(getApplicationContext(), "两次密码不一致",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!Pattern.matches(EMAIL_ADDRESS_PATTERN, email)) {
                        Toast.makeText(getApplicationContext(), "非法的邮件格式",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Reached only when all checks pass. REGISTER is queued before the task
                    // starts, so the dialog exists before REGISTER_OVER can arrive.
                    mHandler.sendEmptyMessage(REGISTER);
                    register(username, password, email);
                }

            }
        });

        Button cancelButton = new Button(getApplicationContext());
        LinearLayout.LayoutParams paramsCancel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsCancel.weight = 1;
        cancelButton.setLayoutParams(paramsCancel);
        cancelButton.setId(10);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves with RESULT_CANCELED and no data, whatever has been typed.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        llButtons.addView(confirmButton);
        llButtons.addView(cancelButton);
        rl.addView(tvUsername);
        rl.addView(etUsername);
        rl.addView(tvPassword);
        rl.addView(etPassword);
        rl.addView(tvRePassword);
        rl.addView(etRePassword);
        rl.addView(tvEmail);
        rl.addView(etEmail);
        rl.addView(llButtons);

        ScrollView sv = new ScrollView(getApplicationContext());
        sv.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // A ScrollView takes a single direct child, so the whole RelativeLayout goes in as that
        // child.
        sv.addView(rl);
        return sv;
    }

    /**
     * Starts a new SoapAsyncTask for each attempt; the listener runs on the main thread after the
     * call finishes.
     */
    private void register(final String username, final String password, final String email) {
        SoapAsyncTask task = new SoapAsyncTask();
        task.setResponseListener(new SoapAsyncTask.SoapListener() {

            @Override
            public void onResponse(Object response) {
                // The register reply is expected as a single String. Null or any other type,
                // including the null returned when the task skips the call, shows the generic
                // failure toast.
                if (response != null && (response instanceof String)) {
                    String userId = (String) response;
                    // The values -1 to -6 are server rejection codes, each mapped to its own toast
                    // while the form stays open for correction. Any other string is treated as the
                    // new user id.
                    if ("-1".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "用户名不合法",
                                Toast.LENGTH_LONG).show();
                    } else if ("-2".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "包含不允许注册的词语",
                                Toast.LENGTH_LONG).show();
                    } else if ("-3".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "用户名已经存在",
                                Toast.LENGTH_LONG).show();
                    } else if ("-4".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "Email 格式有误",
                                Toast.LENGTH_LONG).show();
                    } else if ("-5".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "Email 不允许注册",
                                Toast.LENGTH_LONG).show();
                    } else if ("-6".equals(userId)) {
                        Toast.makeText(getApplicationContext(), "该 Email 已经被注册",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Unlike login, only the user id is returned; the caller gets no name
                        // extra from this path.
                        Intent data = new Intent();
                        data.putExtra(SoapAsyncTask.USER_ID, userId);
                        setResult(RESULT_OK, data);
                        Toast.makeText(getApplicationContext(), "注册成功",
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "注册失败，请重试", Toast.LENGTH_LONG).show();
                }

                // Reached from every onResponse branch, so the progress dialog always closes.
                mHandler.sendEmptyMessage(REGISTER_OVER);
            }

            @Override
            public void onError(String faultcode) {
                // faultcode is null when the request failed in transport or parsing instead of
                // with a SOAP fault.
                Log.d("RegisterActivity", "soap faultcode " + faultcode);
                Toast.makeText(getApplicationContext(), "注册失败，请重试", Toast.LENGTH_LONG).show();
                mHandler.sendEmptyMessage(REGISTER_OVER);
            }
        });

        // Six arguments, as doInBackground expects for the register method: method name, username,
        // password, email, questionid null and answer null. A shorter list would make the task
        // return null without calling the server.
        task.execute(SoapAsyncTask.METHOD_USER_REGISTER,
                username,
                password,
                email,
                null,
                null);
    }

    /**
     * Keeps dialog changes on the main thread: REGISTER creates and shows a dialog owned by this
     * activity, and REGISTER_OVER dismisses it if one exists.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REGISTER:
                    mProgressDialog = new ProgressDialog(RegisterActivity.this);
                    mProgressDialog.setMessage("注册中...");
                    mProgressDialog.show();
                    break;
                case REGISTER_OVER:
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
