/*
 * Exercises the info detail screen against the test server: its toolbar counts, the web page it
 * loads and the JavaScript bridge the page calls. Each test opens the screen for an item id and
 * waits until the counts and the first URL have arrived. It then acts through toolbar clicks,
 * WebViewClient callbacks or direct calls on the bridge object, and checks the started intents,
 * the toolbar text and the server state read back over HTTP. Login state is shared through
 * LoginActivityTest.login, which writes the user store that screens opened afterwards read. Bridge
 * calls made off the UI thread are checked to post their work to the main looper.
 */
package com.evvenix.xyq.activity;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvenix.anzoplayer.VideoPlayer;
import com.evvenix.base.ResponseCache;
import com.evvenix.download.VideoDownloadCache;
import com.evvenix.net.ApiClient;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InfoDetailActivityTest {
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Builds and sets up the detail screen for the given item id, then waits for two things that
     * arrive asynchronously from the server. The first is the comment label growing past one
     * character, as in 评3. The second is the web view receiving a URL. Returns the controller so
     * tests can pause and resume the screen.
     */
    private static ActivityController<InfoDetailActivity> open(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoDetailActivity.class).putExtra("info_id", id)
                .putExtra("cattype", "1");
        ActivityController<InfoDetailActivity> controller = Robolectric.buildActivity(InfoDetailActivity.class, intent).setup();
        waitFor(() -> text(controller.get(), R.id.textView_tool_comment).length() > 1 && lastUrl(controller.get()) != null);
        return controller;
    }

    private static String text(InfoDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the last URL loaded into the web view through its shadow; JavaScript calls made into
     * the page also show up here as javascript: URLs.
     */
    private static String lastUrl(InfoDetailActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.wv_oauth)).getLastLoadedUrl();
    }

    /**
     * Fetches the object registered on the web view under the name android, which is the object
     * the page calls into.
     */
    private static InfoDetailActivity.JavaScriptInterface page(InfoDetailActivity a) {
        return (InfoDetailActivity.JavaScriptInterface) shadowOf((WebView) a.findViewById(R.id.wv_oauth)).getJavascriptInterface("android");
    }

    /**
     * Consumes the next started intent, so successive calls move on to the following one.
     */
    private static String started(InfoDetailActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static int drawableOf(InfoDetailActivity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the positive button of the latest alert dialog and runs pending main-looper work, so
     * its effects are complete before the next step.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Plain HTTP GET decoded as UTF-8, used to read pages and server state without going through
     * the app.
     */
    private static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Asks the server's user-degree endpoint for an item's counts and flags as user 1, to check
     * that an interaction reached the server.
     */
    private static String serverDegree(String id) throws Exception {
        return get(ApiClient.USER_DEGREE_URL + "?id=" + id + "&userid=1");
    }

    @Test
    public void detailLoadsItsPageAndShowsTheServerCounts() throws Exception {
        // Item 1001 on the server has 35 ups, 2 downs and 3 comments and is not a favourite, so
        // the favourite label shows its unselected text.
        InfoDetailActivity a = open("1001").get();
        assertEquals("顶35", text(a, R.id.textView_tool_up));
        assertEquals("踩2", text(a, R.id.textView_tool_down));
        assertEquals("评3", text(a, R.id.textView_tool_comment));
        assertEquals("收藏", text(a, R.id.textView_tool_fav));
        String url = lastUrl(a);
        // The page URL carries the item id and a width parameter, so only its prefix is fixed.
        assertTrue(url, url.startsWith("http://common.infosite.example/mobiles/item/1001?v_=1&dw="));
        assertTrue(get(url).contains("新版本更新公告"));
        WebView web = (WebView) a.findViewById(R.id.wv_oauth);
        // Simulating the end of the page load shows the refresh button and makes the screen push
        // the hot comment into the page through a javascript: URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, a.findViewById(R.id.refresh).getVisibility());
        waitFor(() -> lastUrl(a).startsWith("javascript:setHotComment('<p><b>路人甲</b>：终于更新了"));
        // A load error replaces the page with the bundled error asset.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertEquals("file:///android_asset/error.html", lastUrl(a));

        // Refresh reloads the original item URL with the web cache bypassed.
        a.findViewById(R.id.refresh).performClick();
        assertEquals(url, lastUrl(a));
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertTrue(a.findViewById(R.id.layout_tool_comment).isClickable());
        a.findViewById(R.id.layout_tool_comment).performClick();
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("1001", comments.getStringExtra("ITEMID"));
        a.findViewById(R.id.banner_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void upAsksForLoginThenSendsTheInteraction() throws Exception {
        ActivityController<InfoDetailActivity> controller = open("1001");
        InfoDetailActivity a = controller.get();
        // Without a login, up starts the login screen and leaves the count at 35.
        a.findViewById(R.id.layout_tool_up).performClick();
        assertEquals(LoginActivity.class.getName(), started(a));
        assertEquals("顶35", text(a, R.id.textView_tool_up));

        // Pausing and resuming around the login makes the screen come back as it would from the
        // login activity, now with a logged-in user.
        controller.pause();
        LoginActivityTest.login("123456");
        controller.resume();
        // Once logged in, up raises the count locally at once (35 to 36), marks the icon selected
        // and makes down unclickable. The server is then polled until its count reads 36 with this
        // user's up flag set.
        a.findViewById(R.id.layout_tool_up).performClick();
        assertEquals("顶36", text(a, R.id.textView_tool_up));
        assertEquals(R.drawable.tool_up_sel, drawableOf(a, R.id.imageButton_tool_up));
        assertFalse(a.findViewById(R.id.layout_tool_down).isClickable());
        waitFor(() -> serverDegree("1001").contains("\"good\":\"36\""));
        assertTrue(serverDegree("1001").contains("\"user_good\":true"));
    }

    @Test
    public void unfavouriteThenFavouriteReachTheServerAndTheCache() throws Exception {
        // Logging in before opening makes the first degree fetch include this user's flags; item
        // 1002 starts as a favourite.
        LoginActivityTest.login("123456");
        InfoDetailActivity a = open("1002").get();
        assertEquals("已收藏", text(a, R.id.textView_tool_fav));
        // The user-degree URL the screen fetched is also the key its response is cached under.
        String cacheKey = ApiClient.buildUserDegreeUrl("1002", "1");

        // Unfavouriting changes the label and icon immediately; the checks that follow confirm
        // that both the cached response and the server flag become false.
        a.findViewById(R.id.layout_tool_fav).performClick();
        assertEquals("收藏", text(a, R.id.textView_tool_fav));
        assertEquals(R.drawable.tool_fav_nor, drawableOf(a, R.id.imageButton_tool_fav));
        // String.valueOf turns a missing cache entry into the text null, so the wait keeps polling
        // instead of throwing.
        waitFor(() -> String.valueOf(new ResponseCache().readContent(cacheKey)).contains("\"user_fav\":false"));
        assertTrue(serverDegree("1002").contains("\"user_fav\":false"));

        // A second click toggles back to favourite, followed by the same two checks for true.
        a.findViewById(R.id.layout_tool_fav).performClick();
        assertEquals("已收藏", text(a, R.id.textView_tool_fav));
        assertEquals(R.drawable.tool_fav_sel, drawableOf(a, R.id.imageButton_tool_fav));
        waitFor(() -> String.valueOf(new ResponseCache().readContent(cacheKey)).contains("\"user_fav\":true"));
        assertTrue(serverDegree("1002").contains("\"user_fav\":true"));
    }

    @Test
    public void pageCallsOpenReferenceRawImageAndShare() throws Exception {
        InfoDetailActivity a = open("1001").get();
        // openReference starts another detail screen for the referenced id.
        page(a).openReference("1002");
        Intent reference = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), reference.getComponent().getClassName());
        assertEquals("1002", reference.getStringExtra("info_id"));

        // showRawImage starts the image viewer, which is built here to check that it actually
        // loads the picture.
        page(a).showRawImage("http://img.gameapi.example/pic/item1001.png");
        Intent raw = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), raw.getComponent().getClassName());
        ShowImageActivity image = Robolectric.buildActivity(ShowImageActivity.class, raw).setup().get();
        waitFor(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);

        // Sharing needs a login, so the first call starts the login screen. After logging in, the
        // screen is opened again so it knows the user, and share then sends the item title and
        // page URL as text.
        page(a).checkUserStatus("share", "1001");
        assertEquals(LoginActivity.class.getName(), started(a));
        LoginActivityTest.login("123456");
        a = open("1001").get();
        page(a).checkUserStatus("share", "1001");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("新版本更新公告 " + lastUrl(a), share.getStringExtra(Intent.EXTRA_TEXT));
        // A logged-in good call is handed back to the page as an ajaxInterActive JavaScript call
        // instead of starting an activity.
        page(a).checkUserStatus("good", "1001");
        assertTrue(lastUrl(a).startsWith("javascript:ajaxInterActive('1','"));
    }

    @Test
    public void playVideoOpensThePlayerAndOfflineVideoOffersTheQualities() throws Exception {
        LoginActivityTest.login("123456");
        InfoDetailActivity a = open("1002").get();
        // playVideo shows a popup for choosing a player; choosing the built-in player first raises
        // a not-on-wifi confirmation.
        page(a).playVideo("1002", "http://video.gameapi.example/v/1002_sd.mp4", "新副本预告视频");
        PopupWindow players = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(players.isShowing());
        players.getContentView().findViewById(R.id.myplayer).performClick();
        confirm(); // not on wifi
        // The player starts after the video info arrives, so the wait peeks at the next intent
        // without consuming it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        // The player receives all three quality URLs from the server's video info for the item,
        // not just the one URL the page passed.
        assertEquals("http://video.gameapi.example/v/1002_sd.mp4", player.getStringExtra("sd_url"));
        assertEquals("http://video.gameapi.example/v/1002_hd.mp4", player.getStringExtra("hd_url"));
        assertEquals("http://video.gameapi.example/v/1002_shd.mp4", player.getStringExtra("shd_url"));
        assertEquals("1002", player.getStringExtra("itemid"));

        InfoDetailActivity b = open("1014").get();
        // With external storage not mounted, an offline download is refused with a toast.
        page(b).offlineVideo("1014", "http://video.gameapi.example/v/1014_sd.mp4", "新手引导视频", "新手快速入门", "");
        assertEquals("未找到SD卡，无法离线", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page(b).offlineVideo("1014", "http://video.gameapi.example/v/1014_sd.mp4", "新手引导视频", "新手快速入门", "");
        // Once storage is mounted, the quality popup is a new window, and only the qualities the
        // server lists for 1014 are visible, here SD alone.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != players);
        View qualities = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, qualities.findViewById(R.id.sd).getVisibility());
        assertEquals(View.GONE, qualities.findViewById(R.id.hd).getVisibility());
        assertEquals(View.GONE, qualities.findViewById(R.id.shd).getVisibility());

        // Picking SD asks whether to download and then whether to go on without wifi; after both
        // confirmations the page is told to update its download state.
        qualities.findViewById(R.id.sd).performClick();
        confirm(); // download
        confirm(); // not on wifi: go on
        assertEquals("javascript:changeDownload()", lastUrl(b));
        // The completed entry is keyed by item id plus quality, and its title carries the quality
        // suffix.
        waitFor(() -> VideoDownloadCache.getCompletedModel("1014_sd") != null);
        assertEquals("新手引导视频(标清)", VideoDownloadCache.getCompletedModel("1014_sd").getTitle());
        assertEquals("http://video.gameapi.example/v/1014_sd.mp4", VideoDownloadCache.getCompletedModel("1014_sd").getVideo_url());

        // Reopening the item and finishing the page load makes the screen call changeDownload
        // again, because the video is already downloaded.
        InfoDetailActivity again = open("1014").get();
        WebView web = (WebView) again.findViewById(R.id.wv_oauth);
        shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl(again));
        assertEquals("javascript:changeDownload()", lastUrl(again));
    }

    /** Runs a page call as the web view does: on its bridge thread, not the UI thread. */
    private static void onBridgeThread(Runnable call) throws Exception {
        // Starting and joining a plain thread runs the call off the main looper and lets it finish
        // before the test continues.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
    }

    @Test
    public void aHotCommentGoesIntoThePageAsAQuotedString() throws Exception {
        LoginActivityTest.login("123456");
        // The comment text contains a percent sign, which must survive the trip into the page.
        ApiClient.commentItem("1", LoginActivityTest.user("token"), "1003", "爆率才5%23333");
        InfoDetailActivity a = open("1003").get();
        WebView web = (WebView) a.findViewById(R.id.wv_oauth);
        shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl(a));
        waitFor(() -> lastUrl(a).startsWith("javascript:setHotComment("));
        // The percent sign arrives as %25, so the javascript: URL decodes back to the original
        // text, and the comment sits inside single quotes.
        assertEquals("javascript:setHotComment('<p><b>测试玩家</b>：爆率才5%2523333</p>')", lastUrl(a));
    }

    @Test
    public void pageCallsOnTheBridgeThreadShowThePopupsAndCallThePageOnTheUiThread() throws Exception {
        LoginActivityTest.login("123456");
        InfoDetailActivity a = open("1002").get();
        // Even with a null SD URL, the popup appears once the queued main-looper work runs.
        onBridgeThread(() -> page(a).playVideo("1002", null, "新副本预告视频"));
        ShadowLooper.idleMainLooper();
        PopupWindow players = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(players.isShowing());
        // Choosing an external player when there is no URL shows an invalid-address toast.
        players.getContentView().findViewById(R.id.thirdplayer).performClick();
        assertEquals("该视频地址无效！", ShadowToast.getTextOfLatestToast());

        String shown = lastUrl(a);
        // A call on the bridge thread does not touch the web view directly, so the URL stays
        // unchanged until the main looper runs the posted work.
        onBridgeThread(() -> page(a).checkUserStatus("good", "1002"));
        assertEquals(shown, lastUrl(a)); // not called from the bridge thread
        ShadowLooper.idleMainLooper();
        assertTrue(lastUrl(a).startsWith("javascript:ajaxInterActive('1','"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // offlineVideo called from the bridge thread also ends with its quality popup showing.
        onBridgeThread(() -> page(a).offlineVideo("1002", "http://video.gameapi.example/v/1002_sd.mp4", "新副本预告视频", "抢先看新副本", ""));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != players);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
