/*
 * Provides the login helpers that other activity tests share and checks the login screen's
 * validation. login fills in a fixed account and the given password, submits, and waits until the
 * screen finishes or a toast appears. user reads one stored field of the logged-in user from
 * UserDatabase.
 */
package com.evvenix.xyq.activity;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.UserDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final TestServer server = new TestServer();

    /** Logs in through the login screen as test@example.com and waits until it has returned. */
    static void login(String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.accountInput)).setText("test@example.com");
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        // Success finishes the screen and failure shows a toast, so waiting for either works for
        // both outcomes, and callers must check which one happened.
        waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    static String user(String key) {
        // Opens the store on each call and closes it before returning.
        UserDatabase store = new UserDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        String value = store.getUserInfo(key);
        store.close();
        return value;
    }

    @Test
    public void emptyFieldsAreRefusedAndAWrongPasswordIsTold() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, each input shows an error and no toast appears.
        login.findViewById(R.id.loginBtn).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.accountInput)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.passwordInput)).getError());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A wrong password ends with the error toast and leaves no stored user id.
        login("654321");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(user("userid"));
    }
}
