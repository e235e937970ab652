/*
 * Hosts the main screen inside a SlidingMenu. onCreate puts LeftFragment and RightFragment in the
 * side frames, opens the news page in the center frame and starts an update check. The menu
 * fragments then call the public show methods. Each one builds a new page fragment, swaps it into
 * the center frame and slides any open menu shut. Login state is kept in leftFragment; showLogin
 * and onLoginSuccess change it before they switch pages.
 */
package com.evvenix.xyq.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evvenix.anzoplayer.FileUtils;
import com.evvenix.base.AppConstants;
import com.evvenix.base.ImageCache;
import com.evvenix.base.UmengUtil;
import com.evvenix.util.Toaster;
import com.evvenix.widget.SlidingMenu;
import com.evvenix.xyq.R;
import com.evvenix.xyq.fragment.GameAlbumsFragment;
import com.evvenix.xyq.fragment.GameAroundFragment;
import com.evvenix.xyq.fragment.GameHelperFragment;
import com.evvenix.xyq.fragment.InfoFragment;
import com.evvenix.xyq.fragment.LeftFragment;
import com.evvenix.xyq.fragment.LoginFragment;
import com.evvenix.xyq.fragment.NormalFragment;
import com.evvenix.xyq.fragment.PersonalFragment;
import com.evvenix.xyq.fragment.ProfessionFragment;
import com.evvenix.xyq.fragment.RightFragment;
import com.evvenix.xyq.fragment.SettingFragment;

/**
 * The main screen: the left menu, the content page and the right menu in a sliding menu.
 */
public class SlidingActivity extends FragmentActivity {
    private SlidingMenu slidingMenu;
    /**
     * Kept so that showLogin and onLoginSuccess can change its login state later; the right
     * fragment is not kept because nothing needs to reach it again.
     */
    private LeftFragment leftFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        slidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
        leftFragment = new LeftFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.left_frame, leftFragment)
                .replace(R.id.right_frame, new RightFragment()).commit();
        showNews();
        UmengUtil.checkForUpdate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with endActivityTracking in onPause, so tracking covers only the time the screen
        // is in the foreground.
        UmengUtil.startActivityTracking(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengUtil.endActivityTracking(this);
    }

    /**
     * Every menu pick passes a new fragment, so a page keeps no state from an earlier visit. After
     * the replace, showContent on the menu closes whichever side panel was open.
     */
    private void showContent(Fragment page) {
        getSupportFragmentManager().beginTransaction().replace(R.id.center_frame, page).commit();
        slidingMenu.showContent();
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * Returns the same SlidingMenu as getSlidingMenu.
     */
    public SlidingMenu getMenuController() {
        return slidingMenu;
    }

    /**
     * If isMenuShowing reports an open menu, the content is shown. Otherwise the left menu opens;
     * this method never opens the right one, which only showRightMenu does.
     */
    public void toggle() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else {
            slidingMenu.showLeft();
        }
    }

    public void toggleMenu() {
        toggle();
    }

    public void showRightMenu() {
        slidingMenu.showRight();
    }

    public void showNews() {
        showContent(new InfoFragment());
    }

    public void showFresh() {
        showContent(new NormalFragment());
    }

    public void showVideo() {
        showContent(new GameAlbumsFragment());
    }

    public void showGuide() {
        showContent(new ProfessionFragment());
    }

    public void showEquipment() {
        showContent(new GameHelperFragment());
    }

    public void showAround() {
        showContent(new GameAroundFragment());
    }

    public void showSetting() {
        showContent(new SettingFragment());
    }

    public void showPersonalCenter() {
        showContent(new PersonalFragment());
    }

    public void showLogin() {
        // Sets the left menu to logged out before the login page appears, so the menu never shows
        // a login that has been left.
        leftFragment.setLoggedIn(false);
        showContent(new LoginFragment());
    }

    public void onLoginSuccess() {
        // The left menu switches to logged in first, and then the personal center replaces the
        // login page.
        leftFragment.setLoggedIn(true);
        showPersonalCenter();
    }

    public void showLoginTip() {
        Toaster.show("请先登录");
    }

    public void openFeedback() {
        UmengUtil.openFeedback(this);
    }

    public void checkUpdate() {
        UmengUtil.checkAndPromptUpdate(this);
    }

    /**
     * Empties the response cache and the pictures on disk and in memory.
     */
    public void clearCache() {
        // Deletes both directories with everything in them, then clears the in-memory image cache,
        // so no cached picture is left in memory after its file is gone.
        FileUtils.deleteRecursive(AppConstants.CACHE_DIR);
        FileUtils.deleteRecursive(AppConstants.IMAGE_DIR);
        ImageCache.clear();
        Toaster.show("缓存已清除");
    }
}
