/*
 * Tests the account features reached through the personal_center menu entry. It covers login field
 * checks and a rejected password, a successful login that stores the user in UserDatabase and
 * shows the personal page, and logout. It also covers registration through RegisterActivity, the
 * favourites and comments lists, and avatar upload. Each test starts from a fresh SlidingActivity
 * backed by the TestServer, whose data includes the test account used here. Results that depend on
 * the server are awaited with waitFor on a toast, a title or a stored value, while local field
 * errors are asserted right after the click.
 */
package com.evvenix.xyq.fragment;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.MyCommentActivity;
import com.evvenix.xyq.activity.MyFavItemActivity;
import com.evvenix.xyq.activity.OfflineManagerActivity;
import com.evvenix.xyq.activity.RegisterActivity;
import com.evvenix.xyq.activity.SelectPicPopupWindow;
import com.evvenix.xyq.activity.SlidingActivity;
import com.evvenix.xyq.ui.FavoritesDatabase;
import com.evvenix.xyq.ui.UserDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final TestServer server = new TestServer();
    private SlidingActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SlidingActivity.class).setup().get();
    }

    /**
     * Every lookup idles the main looper first, so a page swapped into center_frame by the last
     * click is present before it is searched.
     */
    private View page() {
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.center_frame);
    }

    private String pageTitle() {
        return ((TextView) page().findViewById(R.id.cattype)).getText().toString();
    }

    /**
     * Fills both fields and clicks login without waiting, so each caller chooses what outcome to
     * await.
     */
    private void login(String account, String password) throws Exception {
        ((EditText) page().findViewById(R.id.accountInput)).setText(account);
        ((EditText) page().findViewById(R.id.passwordInput)).setText(password);
        page().findViewById(R.id.loginBtn).performClick();
    }

    /**
     * The personal center title appears only after the server accepts the login, so waiting on it
     * makes the user data ready for the next steps.
     */
    private void loginAsTestUser() throws Exception {
        activity.findViewById(R.id.personal_center).performClick();
        login("test@example.com", "123456");
        waitFor(() -> "个人中心".equals(pageTitle()));
    }

    /**
     * A new UserDatabase is opened on each read; null means the key holds no value, as before
     * login or after logout.
     */
    private String stored(String key) {
        return new UserDatabase(activity).getUserInfo(key);
    }

    @Test
    public void loginChecksItsFieldsAndPasswordThenLogsInAndOut() throws Exception {
        activity.findViewById(R.id.personal_center).performClick();
        assertEquals("登录", pageTitle());
        // With both fields empty, each field gets its own error and no dialog is opened.
        page().findViewById(R.id.loginBtn).performClick();
        assertEquals("请输帐号", ((EditText) page().findViewById(R.id.accountInput)).getError().toString());
        assertEquals("请输入密码", ((EditText) page().findViewById(R.id.passwordInput)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong password gives the error toast and stores no user id.
        login("test@example.com", "654321");
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(stored("userid"));

        // After a successful login, user id "1" is stored and the header shows the account's
        // nickname.
        login("test@example.com", "123456");
        waitFor(() -> "个人中心".equals(pageTitle()));
        assertEquals("测试玩家", ((TextView) page().findViewById(R.id.headUsername)).getText().toString());
        assertEquals("1", stored("userid"));

        // Logging out clears both userid and token and returns to the login page. Reopening the
        // personal center stays on login because nothing is stored.
        page().findViewById(R.id.log_out_btn).performClick();
        assertEquals("登录", pageTitle());
        assertNull(stored("userid"));
        assertNull(stored("token"));
        activity.findViewById(R.id.personal_center).performClick();
        assertEquals("登录", pageTitle());
    }

    @Test
    public void aRegisteredUserCanLogIn() throws Exception {
        activity.findViewById(R.id.personal_center).performClick();
        page().findViewById(R.id.regBtn).performClick();
        // Registration is started for a result, so the result code RegisterActivity sets can be
        // checked after it finishes.
        Intent regIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), regIntent.getComponent().getClassName());
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, regIntent).setup().get();
        EditText email = (EditText) reg.findViewById(R.id.emailInput);
        EditText pwd = (EditText) reg.findViewById(R.id.passwordInput);
        EditText nick = (EditText) reg.findViewById(R.id.usernameInput);

        // Three local checks fail together: an email with no dot after the @, a 5-character
        // password against the 6-character minimum, and an empty nickname. All three errors are
        // set and no dialog opens.
        email.setText("new@example");
        pwd.setText("12345");
        reg.findViewById(R.id.registerBtn).performClick();
        assertEquals("邮箱格式不正确", email.getError().toString());
        assertEquals("密码至少6位", pwd.getError().toString());
        assertEquals("请输入昵称", nick.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        email.setText("test@example.com");
        pwd.setText("abcdef");
        nick.setText("新玩家");
        reg.findViewById(R.id.registerBtn).performClick();
        // The email error is null until the server answers, so the wait tests for null before
        // comparing the already-registered message.
        waitFor(() -> email.getError() != null && "该邮箱已注册".equals(email.getError().toString()));

        email.setText("new@example.com");
        reg.findViewById(R.id.registerBtn).performClick();
        // With a new email, RegisterActivity finishes and reports RESULT_OK.
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // The main activity is still on its login page, so the new credentials can be entered
        // there directly.
        login("new@example.com", "abcdef");
        waitFor(() -> "个人中心".equals(pageTitle()));
        assertEquals("新玩家", ((TextView) page().findViewById(R.id.headUsername)).getText().toString());
    }

    @Test
    public void favouritesAndCommentsListTheServersData() throws Exception {
        loginAsTestUser();
        page().findViewById(R.id.fav_article_btn).performClick();
        Intent favIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyFavItemActivity.class.getName(), favIntent.getComponent().getClassName());
        MyFavItemActivity fav = Robolectric.buildActivity(MyFavItemActivity.class, favIntent).setup().get();
        ListView favList = (ListView) fav.findViewById(R.id.fav_list);
        // The main looper is idled after the wait so the list lays out its row before
        // performItemClick.
        waitFor(() -> favList.getAdapter().getCount() == 1);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(favList).performItemClick(0));
        Intent detail = shadowOf(fav).getNextStartedActivity();
        // Clicking the favourite opens the detail screen with the article id as its info_id extra.
        assertEquals("com.evvenix.xyq.activity.InfoDetailActivity", detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("info_id"));
        // Loading the list also saved the favourite locally for user id "1", with the article id
        // in column 0.
        android.database.Cursor kept = FavoritesDatabase.queryFavoriteItems("1");
        assertTrue(kept.moveToFirst());
        assertEquals("1002", kept.getString(0));
        kept.close();

        page().findViewById(R.id.my_comment_btn).performClick();
        Intent commentIntent = shadowOf(activity).getNextStartedActivity();
        MyCommentActivity mine = Robolectric.buildActivity(MyCommentActivity.class, commentIntent).setup().get();
        ListView commentList = (ListView) mine.findViewById(R.id.fav_list);
        // Idling after the wait lays out the list's children, so getChildAt(0) returns the first
        // comment's row.
        waitFor(() -> commentList.getAdapter().getCount() == 2);
        ShadowLooper.idleMainLooper();
        View first = commentList.getChildAt(0);
        assertEquals("平衡性调整不错。", ((TextView) first.findViewById(R.id.comment_content)).getText().toString());
        assertEquals("新版本更新公告", ((TextView) first.findViewById(R.id.comment_title)).getText().toString());

        page().findViewById(R.id.my_offline_btn).performClick();
        assertEquals(OfflineManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickedPictureIsUploadedAndItsUrlStored() throws Exception {
        loginAsTestUser();
        // Tapping the avatar starts SelectPicPopupWindow for a result, and the popup is then built
        // from that same intent.
        page().findViewById(R.id.personal_head_shade).performClick();
        ShadowActivity.IntentForResult popupStart = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectPicPopupWindow.class.getName(), popupStart.intent.getComponent().getClassName());
        SelectPicPopupWindow popup = Robolectric.buildActivity(SelectPicPopupWindow.class, popupStart.intent).setup().get();
        popup.findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The Base64 bytes are written to a cache file, so a file Uri can be returned as the
        // gallery pick and the upload can later be compared byte for byte.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
        File picked = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(png);
        out.close();
        // Feeding the pick result back makes the popup finish with result code 1.
        shadowOf(popup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(popup.isFinishing());
        assertEquals(1, shadowOf(popup).getResultCode());

        // The popup's result is passed to the main activity under the original request intent.
        // That starts the upload, and the test waits until the stored avatar URL contains the
        // /avatar/u1_ path.
        shadowOf(activity).receiveResult(popupStart.intent, 1, shadowOf(popup).getResultIntent());
        waitFor(() -> stored("avatar").contains("/avatar/u1_"));
        // Downloading from the stored URL must return exactly the bytes that were picked.
        InputStream in = new URL(stored("avatar")).openStream();
        assertArrayEquals(png, in.readAllBytes());
        in.close();
    }
}
