/*
 * Personal center for a logged-in user. Each onResume opens UserDatabase and, if a user id is
 * stored, loads the id, token and avatar address and shows the nickname and avatar. The buttons
 * open the picture picker, log out by deleting the four stored keys and returning to login, or
 * open the favourites, comments and offline screens. A picked image returns through
 * onActivityResult. A cropped image is shown locally and, when id and token are known, uploaded by
 * AvatarUploadTask, whose returned address replaces the stored avatar.
 */
package com.evvenix.xyq.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.DefaultImageLoadListener;
import com.evvenix.base.ImageLoader;
import com.evvenix.base.UmengUtil;
import com.evvenix.model.PostFileModel;
import com.evvenix.net.ApiClient;
import com.evvenix.net.NetCache;
import com.evvenix.task.BackgroundTask;
import com.evvenix.task.TaskExecutor;
import com.evvenix.util.LoadingDialog;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.UserDatabase;
import com.evvenix.xyq.activity.MyCommentActivity;
import com.evvenix.xyq.activity.MyFavItemActivity;
import com.evvenix.xyq.activity.OfflineManagerActivity;
import com.evvenix.xyq.activity.SelectPicPopupWindow;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PersonalFragment extends BaseFragment {
	private String avatarUrl;
	private String userId;
	private String token;
	private UserDatabase userPrefs;
	LoadingDialog loadingDialog;
	/**
	 * Static, so one loader is shared by every instance of this fragment.
	 */
	public static ImageLoader imageLoader = new ImageLoader();
    private ImageLoader.ImageLoadListener imageCallback = new DefaultImageLoadListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.personal_page, null);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView textview = (TextView) rootView.findViewById(R.id.cattype);
		textview.setText("个人中心");
		setButtonListeners();
	}

	/**
	 * 显示用户信息
	 * 
	 */
	private void showUserInfo() {
		((TextView) rootView.findViewById(R.id.headUsername))
				.setText(userPrefs.getUserInfo("nickname"));
		ImageView personal_headimg=(ImageView)rootView.findViewById(R.id.personal_headimg);
		// The default image is set as the background first, so it stays visible when the load is
		// skipped or fails.
		personal_headimg.setBackgroundResource(R.drawable.defaultimg);
		try {
			// throws for a missing or malformed address, which skips the load
			String name = avatarUrl.substring(avatarUrl.lastIndexOf("/") + 1,
					avatarUrl.lastIndexOf("."));
            // The loader draws into the same view and reports through the shared default listener.
            imageLoader.loadImage(personal_headimg, avatarUrl, imageCallback);
		} catch (Exception e) {
			Log.d("下载图片出错", "空地址");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ImageView personal_headimg=(ImageView)rootView.findViewById(R.id.personal_headimg);
		Log.i("PersonalonActivityResult", "resultCode=" + resultCode);
		// Switches on the result code, not the request code. Only 1 is handled, and any other
		// result leaves the avatar as it is.
		switch (resultCode) {
		case 1:
			if (data != null) {
				Log.i("PersonalonActivityResult", "data!=null");
				Uri uri = data.getData();
				// An image returned as a plain Uri is decoded and shown only; nothing is uploaded
				// on this path.
				if (uri != null) {
					Log.i("PersonalonActivityResult", "uri!=null");
					Bitmap bitmap;
					try {
						bitmap = MediaStore.Images.Media.getBitmap(
								activity.getContentResolver(), uri);
						if (bitmap != null) {
							personal_headimg.setImageBitmap(bitmap);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					// Without a Uri, the image is read from the "crop_image_uri" extra. This path
					// both shows the image and uploads it.
					Uri cropUri = (Uri) data
							.getParcelableExtra("crop_image_uri");
					Log.d("jdoe", "readCallBackImage_uri========>"
							+ cropUri.toString());
					personal_headimg.setImageBitmap(loadBitmap(cropUri));

					// The upload needs both values, and onResume fills them only when a user id is
					// stored.
					if (userId != null && token != null) {
						// uploadAvatar
						String filePath;
						filePath = cropUri.getPath();
						new AvatarUploadTask().execute(filePath);
					}

				}
			}

			break;
		}
	}



	public void setButtonListeners() {
		((Button) rootView.findViewById(R.id.personal_head_shade))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (activity.getSlidingMenu().isMenuShowing()) {
							activity.toggleMenu();
						} else {
							// The picker opens with request code 1 only when the network check
							// passes. Otherwise a toast is shown and nothing opens.
							if(NetCache.isNetworkAvailable()){
								Intent intent = new Intent(activity,
										com.evvenix.xyq.activity.SelectPicPopupWindow.class);
								startActivityForResult(intent, 1);
							}
							else {
								Toaster.show("未检测到网络连接");
							}
							
						}

					}
				});
		((Button) rootView.findViewById(R.id.log_out_btn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (activity.getSlidingMenu().isMenuShowing()) {
							activity.toggleMenu();
						} else {
							// Removes exactly the four keys that LoginFragment writes on success.
							// Afterwards, the user id check in both fragments' onResume finds no
							// user.
							userPrefs.removeUserInfo("userid");
							userPrefs.removeUserInfo("nickname");
							userPrefs.removeUserInfo("token");
							userPrefs.removeUserInfo("avatar");

							Toaster.show("注销成功");
							Bundle bundle = new Bundle();
							bundle.putString("cattype", "news");
							activity.showLogin();

						}

					}
				});

		rootView.findViewById(R.id.fav_article_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (activity.getSlidingMenu().isMenuShowing()) {
							activity.toggleMenu();
						} else {
							AppUtils.openActivity(activity,
									MyFavItemActivity.class);
						}

					}
				});
		rootView.findViewById(R.id.my_comment_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (activity.getSlidingMenu().isMenuShowing()) {
							activity.toggleMenu();
						} else {
							AppUtils.openActivity(activity,
									MyCommentActivity.class);
						}

					}
				});
		rootView.findViewById(R.id.my_offline_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (activity.getSlidingMenu().isMenuShowing()) {
							activity.toggleMenu();
						} else {
							AppUtils.openActivity(activity,
									OfflineManagerActivity.class);
						}

					}
				});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// userPrefs is created in onResume, so it can still be null if the view is destroyed
		// before the first resume.
		if (userPrefs != null) {
			userPrefs.close();
		}
	}

	private class AvatarUploadTask extends BackgroundTask<String, Void, Void> {

		private PostFileModel uploadResult;

		public AvatarUploadTask() {
			setPriority(TaskExecutor.PRIORITY_HIGH);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(activity);
			loadingDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			uploadResult = ApiClient.uploadAvatar(userId, token, params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (uploadResult != null) {
				// The returned data becomes the stored avatar address. The view already shows the
				// local bitmap, so it is not reloaded here.
				String avatarUrl = uploadResult.getData();
				userPrefs.putUserInfo("avatar", avatarUrl);
				AppUtils.isLoggedIn(activity);
			} else {
				Toaster.show("数据加载失败，请重试");
			}
			// Reached on both branches, so the dialog from onPreExecute is always closed.
			loadingDialog.dismiss();
		}

	}

	/**
	 * Returns null when an IOException occurs. An opened stream is closed in every case, and an
	 * error on close is ignored.
	 */
	private Bitmap loadBitmap(Uri uri) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = openUriStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * "file" URIs are read straight from their path and all others go through the ContentResolver.
	 * A missing file is swallowed and yields null instead of an exception.
	 */
	private InputStream openUriStream(Uri uri) throws IOException {
		InputStream in = null;
		try {
			if (uri.getScheme().equals("file")) {
				in = new FileInputStream(uri.getPath());

			} else {
				in = activity.getContentResolver().openInputStream(uri);
			}
		} catch (FileNotFoundException e) {
		}
		return in;
	}

	@Override
	public void onResume() {
		// A new UserDatabase is made on every resume, so stored values are read again each time
		// the fragment returns.
		userPrefs = new UserDatabase(activity);
		String user = userPrefs.getUserInfo("userid");
		if (user != null) {
			userId = userPrefs.getUserInfo("userid");
			token = userPrefs.getUserInfo("token");
			avatarUrl = userPrefs.getUserInfo("avatar");
			showUserInfo();
		}
		super.onResume();
		UmengUtil.startActivityTracking(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengUtil.endActivityTracking(activity);
	}

}
