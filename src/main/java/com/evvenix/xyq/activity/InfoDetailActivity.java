/*
 * Shows one info item as a web page plus a native toolbar. The page URL is built from the item id,
 * the app version code and the screen width in dp. It is loaded at once when the intent already
 * carries a share title, or else after DetailLoadTask has copied the item's share fields into the
 * intent extras. UserDegreeLoadTask fills the up/down/fav/comment toolbar, and its taps post
 * through DegreeUpdateTask. The page calls back through the "android" JavaScript bridge to open
 * images, share, play or take videos offline; the video paths fetch quality URLs with
 * PlayVideoTask before opening the player or the quality popup and download dialog.
 */
package com.evvenix.xyq.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvenix.base.AppUtils;
import com.evvenix.base.ResponseCache;
import com.evvenix.base.UmengUtil;
import com.evvenix.download.VideoDownloadCache;
import com.evvenix.model.DataModel;
import com.evvenix.model.GameVideoModel;
import com.evvenix.model.InfoDetailModel;
import com.evvenix.model.InfoItemUserDegreeModel;
import com.evvenix.model.VideoInfoModel;
import com.evvenix.net.ApiClient;
import com.evvenix.net.NetCache;
import com.evvenix.share.ShareActivity;
import com.evvenix.task.BackgroundTask;
import com.evvenix.task.TaskExecutor;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.UserDatabase;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class InfoDetailActivity extends ShareActivity {
    protected static final String EMPTY_STRING = "";
    /**
     * The video fields are filled by offlineVideo and by the quality popup's buttons, and read
     * back by showOfflineDownloadDialog when the user confirms a download.
     */
    private String videoUrl;
    private String videoTitle;
    private String picUrl;
    private String description;
    protected boolean loadFlag = true;
    /**
     * Holds the latest up/down vote task; a new vote cancels the previous one before replacing it.
     */
    private DegreeUpdateTask degreeTask = null;
    private DegreeUpdateTask favTask = null; // its own, so a favourite tap cancels no pending vote
    /**
     * Built once in onCreate and reused by the refresh button, DetailLoadTask and the share text
     * in checkUserStatus.
     */
    private String pageUrl = "";
    /**
     * Both popups are created in initPlayerPopup; their button listeners are attached later, per
     * call, in playVideo and showDefinitionPopup.
     */
    private PopupWindow playerPopup, definitionPopup;

    private String infoId;

    private String catType;
    private Bundle intentExtras;
    private WebView webView;
    private String userId;
    private String token;
    private UserDatabase userStore;

    /**
     * 下载xyq用的字段
     */
    private String downloadId, downloadTitle;
    /**
     * Buttons of playerPopup; playVideo replaces the listeners of the two player buttons on every
     * call, so each tap uses the url and title of the latest page call.
     */
    private Button thirdPlayerButton = null;
    private Button myPlayerButton = null;
    private Button cancelButton = null;
    /**
     * Visible only while no page is loading; DetailWebViewClient hides it in onPageStarted and
     * shows it again in onPageFinished.
     */
    private Button refreshButton;
    private LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.info_detail);
        // The launching intent must carry extras with "info_id"; getExtras() returns null when
        // there are none, and the next line would then throw.
        Bundle bundle = this.getIntent().getExtras();


        infoId = bundle.getString("info_id");
        catType = bundle.getString("cattype");
        // intentExtras is the intent's own bundle, not a copy, so the SNS_INTENT_* values written
        // here and in DetailLoadTask go into the intent's extras.
        intentExtras = bundle;
        // Puts the item id under SNS_INTENT_ID next to the SNS_INTENT_* fields that DetailLoadTask
        // adds later.
        bundle.putString("SNS_INTENT_ID", infoId);

        // Analytics event named after this class, with the item id as its label.
        MobclickAgent.onEvent(this, InfoDetailActivity.class.getSimpleName(), infoId);

        TextView tv = (TextView) this.findViewById(R.id.cattype);
        tv.setText("详情");


        // 缓存控件对象
        initViews();

        webView = (WebView) this.findViewById(R.id.wv_oauth);
        webView.setBackgroundColor(this.getResources().getColor(R.color.main_bg));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the JavaScriptInterface methods through a global object named
        // "android".
        webView.addJavascriptInterface(new JavaScriptInterface(this), "android");
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //设置web view支持离线缓存
        // Network images are held back until onPageFinished lifts the block.
        webView.getSettings().setBlockNetworkImage(true);
        // Routes page console output to logcat; returning true marks each message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("ChromeClient", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                return true;
            }
        });

        // userId and token are set only when a user id is stored, so a missing token leaves token
        // null and checkLoginAndNetwork then sends the user to login.
        userStore = new UserDatabase(this);
        if(userStore.getUserInfo("userid") !=null)
        {
            userId = userStore.getUserInfo("userid");
            token = userStore.getUserInfo("token");
        }
        userStore.close();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidthPx = dm.widthPixels;
        // The width goes into the page URL as dw, in dp rather than pixels.
        int screenWidthDp = AppUtils.pxToDp(this, screenWidthPx);

        // For item 123, version code 40 and a width of 360 dp, the query part is ?v_=40&dw=360.
        pageUrl = "http://common.infosite.example/mobiles/item/" + infoId +
                "?v_=" + AppUtils.getVersionCode(this) +
                "&dw=" + screenWidthDp;

        webView.setWebViewClient(new DetailWebViewClient());

        // A non-empty SNS_INTENT_TITLE means the share fields are already present, so the page
        // loads at once. Otherwise DetailLoadTask fetches them first and loads the page in its
        // onPostExecute, whether or not the fetch succeeds.
        if (bundle.getString("SNS_INTENT_TITLE") != null && !bundle.getString("SNS_INTENT_TITLE").equals("")) {
            webView.loadUrl(pageUrl);
        } else {
            new DetailLoadTask().execute();
        }
        // Toolbar counts load in parallel with the page, on both branches.
        new UserDegreeLoadTask().execute();

        // 初始化popup
        initPlayerPopup();

    }

    /**
     * Builds both full-screen, focusable popups. playerPopup gets a background drawable and
     * outside touches so that a tap outside its content dismisses it.
     */
    private void initPlayerPopup() {
        View popView = getLayoutInflater().inflate(R.layout.choose_player_popup, null);

        playerPopup = new PopupWindow(popView,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        playerPopup.setFocusable(true);
        playerPopup.setBackgroundDrawable(new BitmapDrawable());
        playerPopup.setOutsideTouchable(true);

        thirdPlayerButton = (Button) popView.findViewById(R.id.thirdplayer);
        myPlayerButton = (Button) popView.findViewById(R.id.myplayer);
        cancelButton = (Button) popView.findViewById(R.id.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playerPopup.dismiss();
            }
        });


        // 初始化离线下载清晰度选择弹出窗口
        View downloadPopView = getLayoutInflater().inflate(R.layout.choose_definition_popup, null);

        // Its buttons are looked up and wired in showDefinitionPopup on each offline request.
        definitionPopup = new PopupWindow(downloadPopView,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
    }

    @Override
    protected void onResume() {
        // Re-reads the login only while no user id is known, for example after returning from the
        // LoginActivity that checkLoginAndNetwork or the bridge opened.
        if (userId == null) {
            userStore = new UserDatabase(this);
            if (userStore.getUserInfo("userid") != null) {
                userId = userStore.getUserInfo("userid");
                token = userStore.getUserInfo("token");
            }
            userStore.close();
        }
        super.onResume();
        UmengUtil.startActivityTracking(this);
    }

    /**
     * The comment entry starts unclickable and is enabled by showUserDegree once degree data
     * arrives.
     */
    private LinearLayout commentLayout;
    private ProgressBar loadingBar;
    private ImageView imageView;
    private View view;

    private void initViews() {
        commentLayout = (LinearLayout) this.findViewById(R.id.layout_tool_comment);

        // Opens CommentActivity with the item id under ITEMID.
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("ITEMID", infoId);
                AppUtils.openActivityWithExtras(InfoDetailActivity.this,
                        CommentActivity.class,
                        extras);
            }
        });
        // 默认不可点击
        commentLayout.setClickable(false);
        refreshButton = (Button) this.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refresh needs the network because it switches the web view to LOAD_NO_CACHE.
                if (!NetCache.isNetworkAvailable()) {
                    Toaster.show("未检测到网络连接");
                    return;
                }

                // The no-cache mode stays set for every later load in this activity, including
                // pages reached by openReference's own new activity only if it sets it too.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.loadUrl(pageUrl);
            }
        });

        loadingBar = (ProgressBar) findViewById(R.id.banner_loading);

        View backButton = findViewById(R.id.banner_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        UmengUtil.endActivityTracking(this);
    }

    /**
     * Views are looked up before the null check, so a null model returns with the toolbar as laid
     * out. Counts go through Integer.valueOf, and a non-numeric count throws
     * NumberFormatException, which UserDegreeLoadTask catches.
     */
    private void showUserDegree(InfoItemUserDegreeModel.UserDegreeData model) throws NumberFormatException {

        TextView tvUp = (TextView) findViewById(R.id.textView_tool_up);
        TextView tvDown = (TextView) findViewById(R.id.textView_tool_down);
        TextView tvFav = (TextView) findViewById(R.id.textView_tool_fav);
        TextView tvComment = (TextView) findViewById(R.id.textView_tool_comment);
        ImageView ibUp = (ImageView) findViewById(R.id.imageButton_tool_up);
        ImageView ibDown = (ImageView) findViewById(R.id.imageButton_tool_down);
        ImageView ibFav = (ImageView) findViewById(R.id.imageButton_tool_fav);
        LinearLayout layoutUp = (LinearLayout) findViewById(R.id.layout_tool_up);
        LinearLayout layoutDown = (LinearLayout) findViewById(R.id.layout_tool_down);
        LinearLayout layoutFav = (LinearLayout) findViewById(R.id.layout_tool_fav);

        // With no data the comment layout stays unclickable and no vote or fav listeners are
        // attached.
        if (model == null)
            return;
        commentLayout.setClickable(true);

        final String good = model.getGood();
        final String bad = model.getBad();

        boolean isUserGood = model.getUser_good();

        boolean isUserBad = model.getUser_bad();
        boolean isUserFav = model.getUser_fav();

        // A good count of "1200" shows as 顶999+, and "41" shows as 顶41.
        tvUp.setText("顶" + formatCount(Integer.valueOf(good)));
        tvDown.setText("踩" + formatCount(Integer.valueOf(bad)));
        tvComment.setText("评" + formatCount(Integer.valueOf(model.getComment())));

        if (isUserGood) {
            ibUp.setImageResource(R.drawable.tool_up_sel);
        } else {
            ibUp.setImageResource(R.drawable.tool_up_nor);
            // The vote listener is attached only while the user has not voted up.
            layoutUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (checkLoginAndNetwork()) {
                        ibUp.setImageResource(R.drawable.tool_up_sel);
                        // Updates the UI before the server call: good "41" shows 顶42 at once, and
                        // DegreeUpdateTask never rolls it back.
                        tvUp.setText("顶" + formatCount(Integer.valueOf(good) + 1));
                        // Both vote buttons are disabled after one vote, so only one of up or down
                        // can be cast per visit.
                        layoutUp.setClickable(false);
                        layoutDown.setClickable(false);
                        // Cancels a vote task still pending before starting the new one.
                        if (degreeTask != null) {
                            degreeTask.cancel();
                        }
                        degreeTask = new DegreeUpdateTask();
                        degreeTask.execute("good");
                    }
                }
            });
        }
        if (isUserBad) {
            ibDown.setImageResource(R.drawable.tool_down_sel);
        } else {
            ibDown.setImageResource(R.drawable.tool_down_nor);
            layoutDown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (checkLoginAndNetwork()) {
                        ibDown.setImageResource(R.drawable.tool_down_sel);
                        tvDown.setText("踩" + formatCount(Integer.valueOf(bad) + 1));
                        layoutUp.setClickable(false);
                        layoutDown.setClickable(false);
                        if (degreeTask != null) {
                            degreeTask.cancel();
                        }
                        degreeTask = new DegreeUpdateTask();
                        degreeTask.execute("bad");
                    }
                }
            });
        }
        // setOnClickListener makes a view clickable again, so this disabling must come after the
        // listeners above are attached.
        if (isUserGood || isUserBad) {
            layoutUp.setClickable(false);
            layoutDown.setClickable(false);
        }

        // The tag holds the current fav state; each tap flips it and picks "fav" or "defav" from
        // the new value.
        layoutFav.setTag(Boolean.valueOf(isUserFav));

        if (isUserFav) {
            tvFav.setText("已收藏");
            ibFav.setImageResource(R.drawable.tool_fav_sel);
        } else {
            tvFav.setText("收藏");
            ibFav.setImageResource(R.drawable.tool_fav_nor);
        }

        layoutFav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkLoginAndNetwork()) {
                    // For example, a tag of TRUE (already a favourite) gives isFav false, which
                    // shows 收藏 and sends "defav".
                    boolean isFav = !((Boolean) v.getTag()).booleanValue();
                    if (isFav) {
                        tvFav.setText("已收藏");
                        ibFav.setImageResource(R.drawable.tool_fav_sel);
                    } else {
                        tvFav.setText("收藏");
                        ibFav.setImageResource(R.drawable.tool_fav_nor);
                    }
                    v.setTag(Boolean.valueOf(isFav));
                    // Cancels only a pending fav task; a vote in flight in degreeTask is left
                    // running.
                    if (favTask != null) {
                        favTask.cancel();
                    }
                    favTask = new DegreeUpdateTask();
                    if (isFav)
                        favTask.execute("fav");
                    else
                        favTask.execute("defav");
                }
            }
        });
    }

    /**
     * Counts above 999 become "999+": 999 stays "999" and 1000 becomes "999+". Zero and negative
     * values are shown as they are.
     */
    private String formatCount(int count) {
        String result = String.valueOf(count);
        if (count > 999) {
            result = "999+";
        }
        return result;
    }

    /**
     * Returns true only when both the user id and the token are known and the network is up.
     * Otherwise it opens LoginActivity or shows a toast, and the caller skips the action.
     */
    private boolean checkLoginAndNetwork() {
        boolean result = false;
        if (userId == null || token == null) {
            AppUtils.openActivity(InfoDetailActivity.this, LoginActivity.class);
        } else if (!NetCache.isNetworkAvailable()) {
            Toaster.show("未检测到网络连接");
        } else {
            result = true;
        }
        return result;
    }

    private void handleText(String text) {
    }

    /**
     * Started from onPageFinished when hot comments are enabled; it pushes the fetched text into
     * the page's setHotComment script.
     */
    private class HotCommentTask extends BackgroundTask<Void, Void, Void> {
        private DataModel comment;

        @Override
        protected Void doInBackground(Void... params) {
            comment = ApiClient.fetchHotComments(infoId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a non-null, non-empty data string is sent. For example, the data 50% off
            // becomes the argument '50%25 off', which URL decoding turns back into '50% off'.
            if (comment != null && comment.getData() != null && !comment.getData().equals("")) {
                // the text goes in as a quoted script string; the javascript: url decodes %xx, so % is escaped too
                webView.loadUrl("javascript:setHotComment(" + JSON.toJSONString(comment.getData(), SerializerFeature.UseSingleQuotes).replace("%", "%25") + ")");
            }
        }
    }

    /**
     * Fetches the toolbar data for this item and the current user; userId is null when nobody is
     * logged in.
     */
    private class UserDegreeLoadTask extends BackgroundTask<Void, Void, Void> {

        private InfoItemUserDegreeModel model;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            model = ApiClient.fetchInfoItemUserDegree(infoId, userId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (model == null)
                return;
            // Catches the NumberFormatException that showUserDegree throws on non-numeric counts,
            // and anything else thrown while it builds the toolbar.
            try {
                showUserDegree(model.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one of "good", "bad", "fav" or "defav" for this item, then patches the stored response
     * for the degree URL to match. There is no onPostExecute, so the UI keeps the state that the
     * click handler already showed.
     */
    private class DegreeUpdateTask extends BackgroundTask<String, Void, Void> {

        private String action = "";

        public DegreeUpdateTask() {
            setPriority(TaskExecutor.PRIORITY_HIGH);
        }

        @Override
        protected Void doInBackground(String... params) {
            // A call with no action posts nothing.
            if (params == null || params[0] == null)
                return null;
            action = params[0];
            ApiClient.interactItem(userId, token, infoId, action);

            try {
                // The cache file name comes from the degree URL for this item and user, so each
                // user has a separate cached copy.
                String cacheFileName = ResponseCache.toFileName(ApiClient.buildUserDegreeUrl(infoId, userId));
                File cacheFile = new File(ResponseCache.cacheDir + cacheFileName);
                // Only an existing, writable cache file is patched; with no cached copy the step
                // is skipped after the server call.
                if (cacheFile != null && cacheFile.exists() && cacheFile.isFile() && cacheFile.canWrite()) {
                    String cacheContent = ResponseCache.readFile(cacheFile.getAbsolutePath());
                    InfoItemUserDegreeModel cacheModel = JSON.parseObject(cacheContent, InfoItemUserDegreeModel.class);
                    if (cacheModel != null && cacheModel.getData() != null) {
                        InfoItemUserDegreeModel.UserDegreeData degree = cacheModel.getData();

                        // For example, a cached good "41" becomes "42" with user_good true. "fav"
                        // and "defav" only flip user_fav.
                        if (action.equals("good")) {
                            degree.setUser_good(true);
                            degree.setGood("" + (Integer.parseInt(degree.getGood()) + 1));
                        } else if (action.equals("bad")) {
                            degree.setUser_bad(true);
                            degree.setBad("" + (Integer.parseInt(degree.getBad()) + 1));
                        } else if (action.equals("fav")) {
                            degree.setUser_fav(true);
                        } else if (action.equals("defav")) {
                            degree.setUser_fav(false);
                        }
                        ResponseCache.writeFile(JSON.toJSONString(cacheModel), cacheFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Runs only when the intent lacked a share title; it copies the title, description, picture
     * URL and video URL into intentExtras, and only when the title is non-null.
     */
    private class DetailLoadTask extends BackgroundTask<Void, Void, Void> {

        private InfoDetailModel detail;

        DetailLoadTask() {
            super.setPriority(TaskExecutor.PRIORITY_HIGH);
        }

        @Override
        protected Void doInBackground(Void... params) {
            detail = ApiClient.fetchInfoDetail(infoId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (detail != null && detail.getData() != null
                    && detail.getData().getTitle() != null) {
                intentExtras.putString("SNS_INTENT_TITLE", detail.getData()
                        .getTitle());
                intentExtras.putString("SNS_INTENT_DESC",
                        detail.getData().getDesc());
                intentExtras.putString("SNS_INTENT_PICURL", detail.getData()
                        .getPic_url());
                intentExtras.putString("SNS_INTENT_VIDEOURL", detail.getData()
                        .getVideo_url());
            }
            // Loads the page even when the fetch failed, so the page does not depend on the share
            // fields.
            webView.loadUrl(pageUrl);
        }

    }

    public class JavaScriptInterface {

        private Context context;

        public JavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showRawImage(String url) {
            Bundle bundledata = new Bundle();
            bundledata.putString("url", url);
            AppUtils.openActivityWithExtras(InfoDetailActivity.this, ShowImageActivity.class, bundledata);
        }

        @JavascriptInterface
        public void showTips(String tips) {
            Toaster.show(tips);
        }

        /**
         * Sends logged-out users to login. "share" opens the system text share sheet; every other
         * action is handed back to the page's ajaxInterActive script together with the user id,
         * token and cid.
         */
        @JavascriptInterface
        public void checkUserStatus(String action, String cid) {
            if (userId == null || token == null) {
                AppUtils.openActivity(InfoDetailActivity.this, LoginActivity.class);
            } else{
                if (action.equals("share")) {
                    // 分享
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain"); // 纯文本

                    intent.putExtra(Intent.EXTRA_SUBJECT, "选择分享方式");
                    // The shared text is the title from the intent extras, a space, then the page
                    // URL.
                    intent.putExtra(Intent.EXTRA_TEXT, intentExtras.getString("SNS_INTENT_TITLE") + " " + pageUrl);
                    // NEW_TASK is set on the share intent before it is started.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    // on the bridge thread: the web view is called on the UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:ajaxInterActive('" + userId + "','" + token + "','" + action + "','" + cid + "')");
                        }
                    });
                    // The logged line masks the token with ***.
                    Log.d("test", "javascript:ajaxInterActive('" + userId + "','***','" + action + "','" + cid + "')");
                }
            }
        }

        @JavascriptInterface
        public void playVideo(String itemid, String url, final String title){
            // the page calls in on the web view's bridge thread: the popup is shown on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    playerPopup.showAtLocation(webView, Gravity.CENTER, 0, 0);

                    thirdPlayerButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (url == null) {
                                Toaster.show("该视频地址无效！");
                                playerPopup.dismiss();
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "video/mp4");

                            startActivity(intent);
                            playerPopup.dismiss();
                        }
                    });

                    myPlayerButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (url == null) {
                                Toaster.show("该视频地址无效！");
                                playerPopup.dismiss();
                                return;
                            }
                            // Off wifi, the user is asked to confirm first; on wifi, playback
                            // starts directly. The popup is dismissed right away either way, while
                            // the confirm dialog stays open.
                            if (AppUtils.getNetworkType().compareTo("wifi") != 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(InfoDetailActivity.this);
                                builder.setMessage("在非wifi环境下观看视频，可能会耗费您一定流量，是否继续？");
                                builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new PlayVideoTask().execute(url, title, "play");
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            } else if (AppUtils.getNetworkType().compareTo("wifi") == 0) {
                                new PlayVideoTask().execute(url, title, "play");
                            }
                            playerPopup.dismiss();
                        }
                    });

                    // Logged when the popup is shown; PlayVideoTask logs a second playVideo event
                    // when the player actually opens.
                    MobclickAgent.onEvent(InfoDetailActivity.this, "playVideo", infoId);
                }
            });
        }

        /**
         * Checks external storage first, then login, then needs both cid and url. The page's url
         * is not passed on: PlayVideoTask gets "" and the offline path uses only the fetched
         * quality URLs.
         */
        @JavascriptInterface
        public void offlineVideo(String cid, String url, String title, String desc, String picUrl){
            if (!AppUtils.isExternalStorageMounted()) {
                Toaster.show("未找到SD卡，无法离线");
                return;
            }

            if (userId == null || token == null) {
                AppUtils.openActivity(InfoDetailActivity.this, LoginActivity.class);
            } else if (cid != null && url != null) {
                // This page id is later overwritten with infoId plus a quality suffix when a
                // quality button is tapped.
                downloadId = cid;
                // Kept as the base of the download title; the quality popup appends a quality
                // label to it.
                videoTitle = title;
                InfoDetailActivity.this.picUrl = picUrl;
                description = desc;
                // started on the UI thread, where its result shows the quality popup
                runOnUiThread(new Runnable() {
                    public void run() {
                        new PlayVideoTask().execute("", title, "offline");
                    }
                });
            }
        }

        /**
         * Opens another instance of this activity with only info_id. With no SNS_INTENT_TITLE the
         * new instance takes the DetailLoadTask path, and with no cattype it skips the offline
         * check in onPageFinished.
         */
        @JavascriptInterface
        public void openReference(String infoid) {
            if (infoid == null) {
                return;
            }

            Bundle bundledata = new Bundle();
            bundledata.putString("info_id", infoid);
            AppUtils.openActivityWithExtras(InfoDetailActivity.this, InfoDetailActivity.class, bundledata);
        }

    }

    /**
     * Reached from a quality button in showDefinitionPopup, which has already set videoUrl,
     * downloadId (for example "123_hd") and downloadTitle. The message differs only on whether the
     * network type is "wifi".
     */
    protected void showOfflineDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (AppUtils.getNetworkType().equals("wifi")) {
            builder.setMessage("是否离线下载该视频？");
        } else {
            builder.setMessage("当前环境是2G/3G,是否离线下载该视频？");
        }

        builder.setPositiveButton("确定下载", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                VideoDownloadCache cache = new VideoDownloadCache();
                // The download record is built from the fields set by offlineVideo and the chosen
                // quality; published is left as an empty string.
                GameVideoModel.GameVideoMasterModel model = new GameVideoModel.GameVideoMasterModel();
                model.setItem_id(downloadId);
                model.setTitle(downloadTitle);
                model.setDesc(description);
                model.setPublished("");
                model.setVideo_url(videoUrl);
                model.setPic_url(picUrl);
                // The result dialog appears only when the callback reports isOk; the page script
                // call below runs right after confirmAndDownload returns, whatever the callback
                // later reports.
                cache.confirmAndDownload(InfoDetailActivity.this, model, null, true, false, new VideoDownloadCache.ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean isOk) {
                        if (isOk) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(InfoDetailActivity.this);
                            builder.setMessage("已加入离线下载列表");
                            builder.setPositiveButton("查看下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (definitionPopup != null) {
                                        definitionPopup.dismiss();
                                    }
                                    AppUtils.openActivity(InfoDetailActivity.this, OfflineManagerActivity.class);
                                }
                            });
                            builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
                // 调用页面脚本，使下载按钮状态发生改变
                webView.loadUrl("javascript:changeDownload()");
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
        // The offlineVideo event is logged when the dialog is shown, not when the download is
        // confirmed.
        MobclickAgent.onEvent(this, "offlineVideo", infoId);
    }

    /**
     * The params are url, title and mode, in that order; mode "play" opens the player and
     * "offline" opens the quality popup.
     */
    private class PlayVideoTask extends BackgroundTask<String, Void, Void> {

        private String url;

        private String title;

        private String mode;

        private VideoInfoModel videoInfo;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            url = params[0];
            title = params[1];
            mode = params[2];
            // Quality URLs are fetched by the activity's infoId, not by any id passed in from the
            // page.
            videoInfo = ApiClient.fetchVideoInfo(infoId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null response or null data ends the task with a toast in both modes.
            if (videoInfo == null || videoInfo.getData() == null) {
                Toaster.show("视频地址解析出错请稍后重试");
                return;
            }
            if (mode.equals("play")) {
                // The player gets the page's url plus the three quality URLs, any of which may be
                // null or empty.
                VideoInfoModel.VideoInfoMasterModel data = videoInfo.getData();
                Bundle bundledata = new Bundle();
                bundledata.putString("url", url);
                bundledata.putString("title", title);
                bundledata.putString("sd_url", data.getSd_url());
                bundledata.putString("hd_url", data.getHd_url());
                bundledata.putString("shd_url", data.getShd_url());
                bundledata.putString("itemid", infoId);
                AppUtils.openVideoPlayer(InfoDetailActivity.this, bundledata);
                MobclickAgent.onEvent(InfoDetailActivity.this, "playVideo", infoId);
            } else if (mode.equals("offline")) {
                showDefinitionPopup(videoInfo);
            }
        }

    }

    /**
     * Wires and shows the quality popup. Each quality with a non-empty URL gets a button that sets
     * videoUrl, a suffixed downloadId and a labelled downloadTitle, then opens the download
     * dialog. For example, with no shd URL and hd URL x, the shd button is hidden and an hd tap
     * sets videoUrl to x and downloadId to infoId + "_hd".
     */
    public void showDefinitionPopup(VideoInfoModel videoinfo) {
        // When the popup is missing, initPlayerPopup rebuilds both popups, and playerPopup loses
        // the listeners that playVideo set.
        if (definitionPopup == null) {
            initPlayerPopup();
        }
        // Listeners are replaced only while the popup is closed, so they always capture the latest
        // response.
        if (definitionPopup != null && !definitionPopup.isShowing()) {
            View contentView = definitionPopup.getContentView();

            Button shdButton = (Button) contentView.findViewById(R.id.shd);
            Button hdButton = (Button) contentView.findViewById(R.id.hd);
            Button sdButton = (Button) contentView.findViewById(R.id.sd);
            Button cancelButton = (Button) contentView.findViewById(R.id.cancel);

            final String shdUrl = videoinfo.getData().getShd_url();
            final String hd_url = videoinfo.getData().getHd_url();
            final String sd_url = videoinfo.getData().getSd_url();
            if (shdUrl != null && !shdUrl.equals("")) {
                shdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoUrl = shdUrl;
                        downloadId = infoId + "_shd";
                        downloadTitle = videoTitle + "(超清)";
                        showOfflineDownloadDialog();
                        definitionPopup.dismiss();
                    }
                });
            } else {
                // The popup view is reused and nothing here makes a button visible again, so a
                // quality hidden once stays hidden for later calls.
                shdButton.setVisibility(View.GONE);
            }
            if (hd_url != null && !hd_url.equals("")) {
                hdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoUrl = hd_url;
                        downloadId = infoId + "_hd";
                        downloadTitle = videoTitle + "(高清)";
                        showOfflineDownloadDialog();
                        definitionPopup.dismiss();
                    }
                });
            } else {
                hdButton.setVisibility(View.GONE);
            }
            if (sd_url != null && !sd_url.equals("")) {
                sdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoUrl = sd_url;
                        downloadId = infoId + "_sd";
                        downloadTitle = videoTitle + "(标清)";
                        showOfflineDownloadDialog();
                        definitionPopup.dismiss();
                    }
                });
            } else {
                sdButton.setVisibility(View.GONE);
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    definitionPopup.dismiss();
                }
            });
        }

        definitionPopup.showAtLocation(webView, Gravity.CENTER, 0, 0);
    }

    class DetailWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Any load error replaces the page with the bundled error.html asset.
            view.stopLoading();
            view.clearView();
            view.loadUrl("file:///android_asset/error.html");
        }

        /**
         * Returning true keeps the web view from following any link: URLs containing "tel:"
         * anywhere are ignored, and all others are handed to an external ACTION_VIEW activity.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("tel:")) {

            } else {
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_VIEW);

                intent.setData(Uri.parse(url));
                startActivity(intent);

            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Loading ends here, so the spinner is hidden and refresh becomes available.
            loadingBar.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);

            // The offline check needs both infoId and catType, and marks the page when any of the
            // "_sd", "_hd" or "_shd" ids already has a cached download.
            if (infoId != null && catType != null) {
                VideoDownloadCache cache = new VideoDownloadCache();
                // 检查离线下载，如果已加入离线下载列表，改变按钮样式
                boolean isInOffline = (cache.getCachedModel(infoId + "_sd") != null || cache.getCachedModel(infoId + "_hd") != null || cache.getCachedModel(infoId + "_shd") != null);
                if (isInOffline) {
                    webView.loadUrl("javascript:changeDownload()");
                }
            }

            // 加载热门评论
            if (ApiClient.isHotCommentEnabled()) {
                new HotCommentTask().execute();
            }
            // Lifts the image block set in onCreate now that the page text has loaded.
            webView.getSettings().setBlockNetworkImage(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the spinner and hides refresh for the whole load, including the error page and
            // refreshes.
            loadingBar.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
        }

    }
}
