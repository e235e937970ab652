/*
 * Collects email, password and nickname, checks them locally, and only then sends them through
 * RegisterTask to ApiClient.register. The reply decides the outcome. "200" shows the returned
 * nickname and finishes with RESULT_OK, and "704" marks the email field. A null reply is reported
 * as a network problem, and any other code as bad input.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvenix.base.DiskCache;
import com.evvenix.model.RegisterModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.LoadingDialog;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;

/**
 * 注册: email, password and nickname; on success it goes back to the login page.
 */
public class RegisterActivity extends Activity {
    private EditText emailInput;
    private EditText passwordInput;
    private EditText nicknameInput;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        ((TextView) findViewById(R.id.cattype)).setText("注册");
        emailInput = (EditText) findViewById(R.id.emailInput);
        passwordInput = (EditText) findViewById(R.id.passwordInput);
        nicknameInput = (EditText) findViewById(R.id.usernameInput);
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.registerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput();
            }
        });
    }

    /**
     * All three checks run before the decision, so every invalid field shows its own error in one
     * pass.
     */
    private void validateInput() {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String nickname = nicknameInput.getText().toString().trim();
        boolean validate = true;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            emailInput.setError(email.length() == 0 ? "请输入邮箱" : "邮箱格式不正确");
            validate = false;
        }
        // Any password of 0 to 5 characters is refused, and it is not trimmed, so spaces count
        // toward the length.
        if (password.length() < 6) {
            passwordInput.setError(password.length() == 0 ? "请输入密码" : "密码至少6位");
            validate = false;
        }
        if (nickname.length() == 0) {
            nicknameInput.setError("请输入昵称");
            validate = false;
        }
        if (validate) {
            // the password goes out as its MD5 in hex, as the login sends it
            new RegisterTask().execute(email, DiskCache.md5(password), nickname);
        }
    }

    /**
     * Parameters arrive in the order email, hashed password, nickname, matching the call in
     * validateInput.
     */
    private class RegisterTask extends BackgroundTask<String, Void, RegisterModel> {

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(RegisterActivity.this);
            loadingDialog.show();
        }

        @Override
        protected RegisterModel doInBackground(String... params) {
            return ApiClient.register(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(RegisterModel result) {
            loadingDialog.dismiss();
            if (result == null) {
                Toaster.show("注册失败，您的网络有问题");
            } else if ("200".equals(result.getCode())) {
                // This branch reads the nickname from the returned data, so it relies on a 200
                // reply carrying that data.
                Toaster.show("注册成功，" + result.getData().getNickname() + "，请登录");
                setResult(RESULT_OK);
                finish();
            } else if ("704".equals(result.getCode())) {
                // An email that is already registered is flagged on the field itself, not in a
                // toast, and the screen stays open for another try.
                emailInput.setError("该邮箱已注册");
            } else {
                Toaster.show("注册失败，请检查输入");
            }
        }
    }
}
