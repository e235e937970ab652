/*
 * Login screen. It checks that account and password are filled, then a background task hashes the
 * password and calls ApiClient.login while a loading dialog shows. On the success code, the
 * returned user id, nickname, token and avatar are written to UserDatabase and the host is told
 * through onLoginSuccess; any other outcome only shows a toast. Every button and field first
 * closes the sliding menu if it is open, so a tap while the menu shows does nothing else. On
 * resume, a stored user id sends the user on to the personal center.
 */
package com.evvenix.xyq.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvenix.base.UmengUtil;
import com.evvenix.model.LoginModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.LoadingDialog;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.UserDatabase;
import com.evvenix.xyq.activity.RegisterActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginFragment extends BaseFragment {
	private EditText accountInput;
	private EditText passwordInput;
	private LinearLayout infoList;
	private UserDatabase userPrefs;
	private String username;
	private String password;
	private LoadingDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.personal_login, null);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();

		// Opened here and closed in onDestroyView, so it lasts one view lifetime. Both onResume
		// and the login task read from it.
		userPrefs = new UserDatabase(activity);

		TextView textview = (TextView) rootView.findViewById(R.id.cattype);
		textview.setText("登录");

		infoList = (LinearLayout) rootView.findViewById(R.id.infolist);

		((Button) rootView.findViewById(R.id.regBtn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (activity.getSlidingMenu().isMenuShowing()) {
							activity.toggleMenu();
						} else {
							Intent intent = new Intent(activity,
									RegisterActivity.class);
							// Opened with request code 0, and the register screen comes in with
							// the push-left animation pair.
							startActivityForResult(intent, 0);
							activity.overridePendingTransition(
									R.anim.push_left_in, R.anim.push_left_out);
						}
					}
				});
		((Button) rootView.findViewById(R.id.loginBtn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (activity.getSlidingMenu().isMenuShowing()) {
							activity.toggleMenu();
						} else {
							// Both buttons follow the same rule: the first tap while the menu is
							// open only closes it.
							validateInput();
						}
					}
				});
	}

	private void initViews() {
		accountInput = (EditText) rootView.findViewById(R.id.accountInput);
		accountInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (activity.getSlidingMenu().isMenuShowing()) {
					activity.toggleMenu();
				}
			}
		});
		passwordInput = (EditText) rootView.findViewById(R.id.passwordInput);
		passwordInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (activity.getSlidingMenu().isMenuShowing()) {
					activity.toggleMenu();
				}
			}
		});
		// Tapping the info list area only closes an open menu and does nothing else.
		activity.findViewById(R.id.infolist).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (activity.getSlidingMenu().isMenuShowing()) {
					activity.toggleMenu();
				} 
			}
		});
	}

	/**
	 * Both fields are checked before returning, so an empty account and an empty password show
	 * both errors at once.
	 */
	protected boolean validateInput() {

		boolean validate = true;
		if (accountInput.getText().toString().length() == 0) {
			accountInput.setError("请输帐号");
			validate = false;
		}
		if (passwordInput.getText().toString().length() == 0) {
			passwordInput.setError("请输入密码");
			validate = false;
		}

		// Copied even when invalid. The task reads these fields, and refreshing them here means
		// each run starts from the plain text the user typed.
		username = accountInput.getText().toString();
		password = passwordInput.getText().toString();
		if (validate) {
			new LoginTask().execute();
		}
		return validate;
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters, two per byte.
	 */
	private String hashPassword(String password) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(password.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteData = md5.digest();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Masking with 0xFF maps negative bytes into 0..255. For example, byte -1 becomes 255
			// and prints "ff" instead of a sign-extended int.
			String hex = Integer.toHexString(0xFF & byteData[i]);
			// Values below 0x10 yield one digit, so a leading zero keeps every byte two characters
			// wide: 0x0A gives "a", which is appended as "0a".
			if (hex.length() == 1)
				sb.append('0').append(hex);
			else
				sb.append(hex);
		}

		return sb.toString().toLowerCase();

	}

	private class LoginTask extends BackgroundTask<Void, Void, Void> {

		private LoginModel loginResult;

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(activity);
			loadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Overwrites the plain password field with its hash before the request. validateInput
			// reloads the plain text before the next run, so the value is never hashed twice.
			password = hashPassword(password);
			loginResult = ApiClient.login(username, password);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			/**
			 * 做些登陆验证
			 */
			if (loginResult != null) {
				Log.i("now", "RequestLogin.doInBackground().result!=null");
				String code = loginResult.getCode();
				// Only "200" stores the session and notifies the activity. "702" and every other
				// code just show a toast, and a null result takes the network-error branch.
				if (code.compareTo("200") == 0) {
					LoginModel.LoginMasterModel loginData = loginResult
							.getData();
					Log.i("loginResultFirstLine.getLoginStat()",
							loginData.getNickname());
					Toaster.show("登陆成功");

					userPrefs.putUserInfo("userid",
							loginData.getUserid());
					userPrefs.putUserInfo("nickname",
							loginData.getNickname());
					userPrefs.putUserInfo("token",
							loginData.getToken());
					userPrefs.putUserInfo("avatar",
							loginData.getAvatar());

					activity.onLoginSuccess();

				} else if (code.compareTo("702") == 0) {
					Toaster.show("用户名或密码错误");
				} else {
					Toaster.show("登录失败，未知错误");
				}

			} else {
				Toaster.show("登录失败，您的网络有问题");
			}

			// Reached after every branch, so the dialog created in onPreExecute is always
			// dismissed.
			loadingDialog.dismiss();
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		userPrefs.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		UmengUtil.startActivityTracking(activity);

		// A user id left by an earlier login sends the user to the personal center as soon as this
		// screen resumes.
		String user = userPrefs.getUserInfo("userid");
		if (user != null) {
			activity.showPersonalCenter();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the start call in onResume, so tracking covers exactly the visible period.
		UmengUtil.endActivityTracking(activity);
	}

}
