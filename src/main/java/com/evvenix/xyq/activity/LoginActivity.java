/*
 * Shows a login form, checks that both fields are filled, then runs LoginTask off the main thread.
 * The task sends the account and the MD5 of the password to ApiClient.login, then maps the reply
 * code to a message back on the main thread. Only a "200" reply writes userid, nickname, token and
 * avatar into UserDatabase and finishes with RESULT_OK. A caller started for a result can
 * therefore tell a finished login from a back press, which finishes with no result set.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvenix.base.DiskCache;
import com.evvenix.model.LoginModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.LoadingDialog;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.UserDatabase;

/**
 * 登录: opened where a logged-out user acts; logs in as LoginFragment does, stores the user and
 * returns to the caller.
 */
public class LoginActivity extends Activity {
    private EditText accountInput;
    private EditText passwordInput;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ((TextView) findViewById(R.id.cattype)).setText("登录");
        accountInput = (EditText) findViewById(R.id.accountInput);
        passwordInput = (EditText) findViewById(R.id.passwordInput);
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = accountInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Both emptiness checks run before the submit test, so an empty account and an
                // empty password each show their own error at once.
                if (user.length() == 0) {
                    accountInput.setError("请输帐号");
                }
                if (password.length() == 0) {
                    passwordInput.setError("请输入密码");
                }
                if (user.length() > 0 && password.length() > 0) {
                    new LoginTask().execute(user, password);
                }
            }
        });
    }

    private class LoginTask extends BackgroundTask<String, Void, Void> {
        /**
         * Holds the reply between the background step and onPostExecute; it stays null when
         * ApiClient.login returns null, which the post step reports as a network failure.
         */
        private LoginModel loginResult;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(LoginActivity.this);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The password is hashed here, off the main thread, so only its MD5 digest is passed
            // to ApiClient.login.
            loginResult = ApiClient.login(params[0], DiskCache.md5(params[1]));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            // A null result means the call itself failed; otherwise the code string picks the
            // branch, and because each test calls equals on the literal, a null code reaches the
            // unknown-error message instead of throwing.
            if (loginResult == null) {
                Toaster.show("登录失败，您的网络有问题");
            } else if ("200".equals(loginResult.getCode())) {
                LoginModel.LoginMasterModel user = loginResult.getData();
                UserDatabase userStore = new UserDatabase(LoginActivity.this);
                userStore.putUserInfo("userid", user.getUserid());
                userStore.putUserInfo("nickname", user.getNickname());
                userStore.putUserInfo("token", user.getToken());
                userStore.putUserInfo("avatar", user.getAvatar());
                // The store is closed once all four values are written; MyCommentActivity and
                // MyFavItemActivity read userid and token back from it.
                userStore.close();
                Toaster.show("登陆成功");
                setResult(RESULT_OK);
                finish();
            } else if ("702".equals(loginResult.getCode())) {
                Toaster.show("用户名或密码错误");
            } else {
                Toaster.show("登录失败，未知错误");
            }
        }
    }
}
