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

    private static final int REGISTER = 1;

    private static final int REGISTER_OVER = 2;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("云帆注册");
        setContentView(newContentView());
    }

    private View newContentView() {
        RelativeLayout rl = new RelativeLayout(getApplicationContext());
        LayoutParams paramsRl = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(paramsRl);

        LayoutParams paramsRod = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsRod.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsRod.setMargins(10, 5, 10, 5);
        TextView tvUsername = new TextView(getApplicationContext());
        tvUsername.setLayoutParams(paramsRod);
        tvUsername.setId(1);
        tvUsername.setText("用户名");

        LayoutParams paramsUsername = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsUsername.addRule(RelativeLayout.BELOW, 1);
        paramsUsername.setMargins(10, 5, 10, 5);
        RelativeLayout.LayoutParams lpUsername = paramsUsername;
        final EditText etUsername = new EditText(getApplicationContext());
        etUsername.setLayoutParams(lpUsername);
        etUsername.setSingleLine();
        etUsername.setId(2);

        LayoutParams paramsRbp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsRbp.addRule(RelativeLayout.BELOW, 2);
        paramsRbp.setMargins(10, 5, 10, 5);
        TextView txPassword = new TextView(getApplicationContext());
        txPassword.setLayoutParams(paramsRbp);
        txPassword.setId(3);
        txPassword.setText("密码");

        LayoutParams paramsPassword = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsPassword.addRule(RelativeLayout.BELOW, 3);
        paramsPassword.setMargins(10, 5, 10, 5);
        RelativeLayout.LayoutParams lpPassword = paramsPassword;
        final EditText etPassword = new EditText(getApplicationContext());
        etPassword.setId(4);
        etPassword.setSingleLine();
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        etPassword.setLayoutParams(lpPassword);

        LayoutParams paramsRPrbp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsRPrbp.addRule(RelativeLayout.BELOW, 4);
        paramsRPrbp.setMargins(10, 5, 10, 5);
        TextView txRePassword = new TextView(getApplicationContext());
        txRePassword.setLayoutParams(paramsRPrbp);
        txRePassword.setId(5);
        txRePassword.setText("确认密码");

        LayoutParams paramsRePassword = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsRePassword.addRule(RelativeLayout.BELOW, 5);
        paramsRePassword.setMargins(10, 5, 10, 5);
        RelativeLayout.LayoutParams lpRePassword = paramsRePassword;
        final EditText etRePassword = new EditText(getApplicationContext());
        etRePassword.setId(6);
        etRePassword.setSingleLine();
        etRePassword.setTransformationMethod(new PasswordTransformationMethod());
        etRePassword.setLayoutParams(lpRePassword);

        LayoutParams paramsEmail = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsEmail.addRule(RelativeLayout.BELOW, 6);
        paramsEmail.setMargins(10, 5, 10, 5);
        TextView txEmail = new TextView(getApplicationContext());
        txEmail.setLayoutParams(paramsEmail);
        txEmail.setId(7);
        txEmail.setText("邮件");

        LayoutParams paramsEmailAddress = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsEmailAddress.addRule(RelativeLayout.BELOW, 7);
        paramsEmailAddress.setMargins(10, 5, 10, 5);
        RelativeLayout.LayoutParams lpEmailAddress = paramsEmailAddress;
        final EditText etEmail = new EditText(getApplicationContext());
        etEmail.setId(8);
        etEmail.setSingleLine();
        etEmail.setLayoutParams(lpEmailAddress);

        LinearLayout llButtons = new LinearLayout(getApplicationContext());
        LayoutParams paramsLlb = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        paramsLlb.setMargins(10, 5, 10, 5);
        paramsLlb.addRule(RelativeLayout.BELOW, 8);
        llButtons.setLayoutParams(paramsLlb);

        Button comfirmButton = new Button(getApplicationContext());
        LinearLayout.LayoutParams paramsComfirm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsComfirm.weight = 1;
        comfirmButton.setLayoutParams(paramsComfirm);
        comfirmButton.setId(9);
        comfirmButton.setText("注册");
        comfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String etUserName = etUsername.getText().toString();
                String etPass = etPassword.getText().toString();
                String etRePass = etRePassword.getText().toString();
                String etEmailAddress = etEmail.getText().toString();

                if (TextUtils.isEmpty(etUserName) || TextUtils.isEmpty(etPass)
                        || TextUtils.isEmpty(etRePass) || TextUtils.isEmpty(etEmailAddress)) {
                    return;
                } else {
                    if (!etPass.equals(etRePass)) {
                        Toast.makeText(getApplicationContext(), "两次密码不一致",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!Pattern.matches(EMAIL_ADDRESS_PATTERN, etEmailAddress)) {
                        Toast.makeText(getApplicationContext(), "非法的邮件格式",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    mHandler.sendEmptyMessage(REGISTER);
                    register(etUserName, etPass, etEmailAddress);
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
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        llButtons.addView(comfirmButton);
        llButtons.addView(cancelButton);
        rl.addView(tvUsername);
        rl.addView(etUsername);
        rl.addView(txPassword);
        rl.addView(etPassword);
        rl.addView(txRePassword);
        rl.addView(etRePassword);
        rl.addView(txEmail);
        rl.addView(etEmail);
        rl.addView(llButtons);

        ScrollView sv = new ScrollView(getApplicationContext());
        sv.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        sv.addView(rl);
        return sv;
    }

    private void register(final String username, final String password, final String email) {
        SoapAsyncTask task = new SoapAsyncTask();
        task.setResponseListener(new SoapAsyncTask.SoapListener() {

            @Override
            public void onResponse(Object response) {
                if (response != null && (response instanceof String)) {
                    String userId = (String) response;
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

                mHandler.sendEmptyMessage(REGISTER_OVER);
            }

            @Override
            public void onError(String faultcode) {
                Log.d("RegisterActivity", "soap faultcode " + faultcode);
                Toast.makeText(getApplicationContext(), "注册失败，请重试", Toast.LENGTH_LONG).show();
                mHandler.sendEmptyMessage(REGISTER_OVER);
            }
        });

        task.execute(SoapAsyncTask.METHOD_USER_REGISTER,
                username,
                password,
                email,
                null,
                null);
    }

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
