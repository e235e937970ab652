package com.evvenix.xyq.activity;

import static com.evvenix.xyq.activity.SlidingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.evvenix.server.ApiServer;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.UserDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Logs in through the login screen as test@example.com and waits until it has returned. */
    static void login(String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.accountInput)).setText("test@example.com");
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    static String user(String key) {
        UserDatabase store = new UserDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        String value = store.getUserInfo(key);
        store.close();
        return value;
    }

    @Test
    public void loginStoresTheUserAndReturns() throws Exception {
        login("123456");
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", user("userid"));
        assertEquals("测试玩家", user("nickname"));
        assertNotNull(user("token"));
    }

    @Test
    public void emptyFieldsAreRefusedAndAWrongPasswordIsTold() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginBtn).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.accountInput)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.passwordInput)).getError());
        assertNull(ShadowToast.getTextOfLatestToast());

        login("654321");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(user("userid"));
    }
}
