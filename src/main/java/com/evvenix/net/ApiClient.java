/*
 * Builds request URLs for the game content and user services and turns their JSON replies into
 * model objects. Each method creates a UrlBuilder on one of the endpoint constants and appends its
 * query parameters. The builder then goes to the inherited fetchWithCache (sometimes with a
 * lifetime in seconds), to refreshCache or to uploadFile. Login, registration and user actions
 * instead send buildWithVersion(0) directly through HttpUtil.getText. A null reply is handed back
 * as null, and any other reply is parsed with parseJson into the requested model class. All
 * members are static, so no per-instance state is involved.
 */
package com.evvenix.net;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evvenix.base.AppUtils;
import com.evvenix.model.AdModel;
import com.evvenix.model.CataAndFilterModel;
import com.evvenix.model.CatalogModel;
import com.evvenix.model.CommentModel;
import com.evvenix.model.DataModel;
import com.evvenix.model.GameVideoModel;
import com.evvenix.model.InfoDetailModel;
import com.evvenix.model.InfoItemModel;
import com.evvenix.model.InfoItemUserDegreeModel;
import com.evvenix.model.LoginModel;
import com.evvenix.model.MyFavHeroModel;
import com.evvenix.model.MyFavItemModel;
import com.evvenix.model.PostFileModel;
import com.evvenix.model.RegisterModel;
import com.evvenix.model.RingModel;
import com.evvenix.model.TestModel;
import com.evvenix.model.VideoInfoModel;
import com.evvenix.model.VideoUpdateModel;
import com.evvenix.model.WallModel;
import com.evvenix.xyq.GameApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Api统一调用
 *
 */
public class ApiClient extends NetCache {
    /**
     * HOST feeds only API_BASE_URL; the login, registration and avatar endpoints are built on
     * LOL_API_BASE_URL instead and so go to a different host.
     */
    public static final String HOST = "common.gameapi.example";
    public static final String LOL_API_BASE_URL = "http://lol.gameapi.example/apis/rest/";
    /**
     * Every endpoint constant is one of the two base URLs plus a Service/method path; UrlBuilder
     * adds the trailing '?' when the builder is created.
     */
    public static final String API_BASE_URL = "http://" + HOST + "/apis/rest/";
    public static final String IS_ROLE_FAVED_URL = API_BASE_URL + "UsersService/isRoleFaved";
    public static final String DEFAV_ROLE_URL = API_BASE_URL + "UsersService/defavRole";
    public static final String MY_FAV_ROLE_URL = API_BASE_URL + "UsersService/myFavRole";
    public static final String MY_COMMENT_URL = API_BASE_URL + "UsersService/myComment";
    public static final String ROLE_DUO_LIST_URL = API_BASE_URL + "RolesService/duoList";
    public static final String USER_DEGREE_URL = API_BASE_URL + "ItemsService/userDegree";
    public static final String ITEM_COMMENTS_URL = API_BASE_URL + "ItemsService/comments";
    public static final String COMMENT_ITEM_URL = API_BASE_URL + "UsersService/commentItem";
    public static final String INTERACT_ITEM_URL = API_BASE_URL + "UsersService/InteractItem";
    public static final String MENU_UPDATE_TIME_URL = API_BASE_URL + "menusService/menuUpdateTime";
    public static final String CHECK_UPDATE_URL = API_BASE_URL + "SystemService/checkUpdate";
    public static final String ITEM_DETAIL_URL = API_BASE_URL + "ItemsService/detail";
    public static final String HOT_COMMENTS_URL = API_BASE_URL + "ItemsService/getHotComments";
    public static final String VIDEO_INFO_URL = API_BASE_URL + "ItemsService/videoInfo";
    public static final String SEARCH_ITEM_URL = API_BASE_URL + "SearchService/item";
    public static final String LOGIN_URL = LOL_API_BASE_URL + "UsersService/login";
    public static final String REGISTER_URL = LOL_API_BASE_URL + "UsersService/reg";
    public static final String NEW_AVATAR_URL = LOL_API_BASE_URL + "UsersService/newAvatar";
    /**
     * Strings for the action parameter of interactItem, which forwards whatever action string it
     * receives.
     */
    public static final String GOOD_ACTION = "good";
    public static final String BAD_ACTION = "bad";
    public static final String FAV_ACTION = "fav";
    public static final String DEFAV_ACTION = "defav";
    /**
     * Lifetimes passed as the second argument to fetchWithCache: 900, 300 and 43200 seconds; calls
     * that omit the argument use the inherited one-argument overload instead.
     */
    public static final int CACHE_MEDIUM_SECONDS = 15 * 60;
    public static final int CACHE_SHORT_SECONDS = 5 * 60;
    public static final int CACHE_LONG_SECONDS = 12 * 60 * 60;
    
    /**
     * MENU_CHILDREN_URL and ITEM_LISTS_URL are each shared by several methods below that differ
     * only in the parameters they append and the model they parse into.
     */
    public static final String TEST_URL = API_BASE_URL + "TestService/t";
    public static final String MENU_CHILDREN_URL = API_BASE_URL + "menusService/menuChildren";
    public static final String ITEM_LISTS_URL = API_BASE_URL + "ItemsService/lists";
    public static final String ITEM_ADS_URL = API_BASE_URL + "ItemsService/ads";
    public static final String EQUIP_ALL_URL = API_BASE_URL + "EquipService/all";
    public static final String EQUIP_DETAIL_URL = API_BASE_URL + "EquipService/detail";
    public static final String ROLES_ALL_URL = API_BASE_URL + "RolesService/all";
    public static final String ROLE_DETAIL_URL = API_BASE_URL + "RolesService/detail";
    public static final String ROLE_SKILL_URL = API_BASE_URL + "RolesService/skill";
    public static final String ROLE_EQUIP_LIST_URL = API_BASE_URL + "RolesService/equipList";
    public static final String EQUIP_LISTS_DETAIL_URL = API_BASE_URL + "EquipListsService/detail";
    public static final String ROLE_SKILL_ORDER_URL = API_BASE_URL + "RolesService/skillOrder";
    public static final String ROLE_PAPER_URL = API_BASE_URL + "RolesService/paper";
    public static final String AROUND_PAPER_URL = API_BASE_URL + "AroundService/paper";
    public static final String ROLE_RING_URL = API_BASE_URL + "RolesService/ring";
    public static final String AROUND_RING_URL = API_BASE_URL + "AroundService/ring";
    public static final String MY_FAV_ITEM_URL = API_BASE_URL + "UsersService/myFavItem";
    public static final String FAV_ROLE_URL = API_BASE_URL + "UsersService/favRole";
    
    /**
     * 测试数据，验证请求
     * 
     * @return
     */
    public static TestModel fetchTest() {
        String json = fetchWithCache(new UrlBuilder(TEST_URL));
        // The same null check ends every parsing method: parseJson is only called on a non-null
        // reply, so a failed fetch surfaces as a null model.
        return json != null? parseJson(json, TestModel.class): null;
    }
    
    public static CatalogModel fetchCatalog(String id) {
        UrlBuilder url = new UrlBuilder(MENU_CHILDREN_URL);
        url.appendParam("menu_id", id);
        // with_newest is always sent as 1; fetchCataAndFilter queries the same endpoint with
        // two_level_children and a 12-hour lifetime, and parses into a different model.
        url.appendParam("with_newest", "1");
        String json = fetchWithCache(url);
        return json != null? parseJson(json, CatalogModel.class): null;
    }
    
    /**
     * 获取首页广告
     * 
     * @return
     */
    public static AdModel fetchAds() {
        String json = fetchWithCache(new UrlBuilder(ITEM_ADS_URL));
        return json != null? parseJson(json, AdModel.class): null;
    }
    
    /**
     * Item list for a category type within a menu; this variant sends no page parameter, leaving
     * the page choice to the server, while fetchInfoItemsPage builds the same URL plus page.
     */
    public static InfoItemModel fetchInfoItems(String catType, String menuId) {
        UrlBuilder url = new UrlBuilder(ITEM_LISTS_URL);
        url.appendParam("cattype", catType);
        url.appendParam("menu_id", menuId);
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, InfoItemModel.class): null;
    }
    
    public static InfoItemModel fetchInfoItemsPage(String catType, String menuId, int page) {
        UrlBuilder url = new UrlBuilder(ITEM_LISTS_URL);
        url.appendParam("cattype", catType);
        url.appendParam("menu_id", menuId);
        // String.valueOf of an int is never null, so page is always appended; page 3 adds &page=3.
        url.appendParam("page", String.valueOf(page));
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, InfoItemModel.class): null;
    }
    
    /**
     * Same list endpoint and lifetime, filtered by roleid instead of menu_id.
     */
    public static InfoItemModel fetchInfoItemsByRole(String catType, String roleId) {
        UrlBuilder url = new UrlBuilder(ITEM_LISTS_URL);
        url.appendParam("cattype", catType);
        url.appendParam("roleid", roleId);
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, InfoItemModel.class): null;
    }
    
    public static InfoItemModel fetchInfoItemsByRolePage(String catType, String roleId, int page) {
        UrlBuilder url = new UrlBuilder(ITEM_LISTS_URL);
        url.appendParam("cattype", catType);
        url.appendParam("roleid", roleId);
        url.appendParam("page", String.valueOf(page));
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, InfoItemModel.class): null;
    }
    
    /**
     * Video lists come from the same ITEM_LISTS_URL as the info items but are filtered by catid
     * and parsed into GameVideoModel.
     */
    public static GameVideoModel fetchGameVideos(String id) {
        UrlBuilder url = new UrlBuilder(ITEM_LISTS_URL);
        url.appendParam("catid", id);
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, GameVideoModel.class): null;
    }
    
    public static GameVideoModel fetchGameVideosPage(String id, int page) {
        UrlBuilder url = new UrlBuilder(ITEM_LISTS_URL);
        url.appendParam("catid", id);
        url.appendParam("page", String.valueOf(page));
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, GameVideoModel.class): null;
    }
    
    public static GameVideoModel fetchGameVideosByMenuPage(String id, String menuId, int page) {
        UrlBuilder url = new UrlBuilder(ITEM_LISTS_URL);
        // Filters by menu_id and page only, on the same list endpoint and 15-minute lifetime.
        url.appendParam("menu_id", menuId);
        url.appendParam("page", String.valueOf(page));
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, GameVideoModel.class): null;
    }
    
    public static GameVideoModel fetchGameVideosByMenu(String id, String menuId) {
        UrlBuilder url = new UrlBuilder(ITEM_LISTS_URL);
        url.appendParam("menu_id", menuId);
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, GameVideoModel.class): null;
    }
    
    public static LoginModel login(String user, String pwd) {
        UrlBuilder url = new UrlBuilder(LOGIN_URL);
        url.appendParam("user", user);
        url.appendParam("pwd", pwd);
        // Not routed through fetchWithCache. buildWithVersion(0) appends the common parameters and
        // &version=0 before HttpUtil.getText sends it.
        String json = HttpUtil.getText(url.buildWithVersion(0), false);
        return json != null? parseJson(json, LoginModel.class): null;
    }
    
    public static RegisterModel register(String email, String pwd, String nickname) {
        UrlBuilder url = new UrlBuilder(REGISTER_URL);
        url.appendParam("email", email);
        url.appendParam("pwd", pwd);
        url.appendParam("nickname", nickname);
        // game is the running app's package name read from the static GameApplication.app, so that
        // instance must already be set when this runs.
        url.appendParam("game", GameApplication.app.getPackageName());
        String json = HttpUtil.getText(url.buildWithVersion(0), false);
        return json != null? parseJson(json, RegisterModel.class): null;
    }
    
    public static WallModel fetchWall(String roleId, String size, String page, Boolean around) {
        UrlBuilder url;
        // around is unboxed here, so it must be non-null. When true, the shared paper endpoint is
        // used with no roleid; otherwise the role endpoint gets roleid.
        if (around)
            url = new UrlBuilder(AROUND_PAPER_URL);
        else {
            url = new UrlBuilder(ROLE_PAPER_URL);
            url.appendParam("roleid", roleId);
        }
        // size and page arrive as strings; appendParam skips a null value, so a null page simply
        // sends no page parameter.
        url.appendParam("size", size);
        url.appendParam("page", page);
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, WallModel.class): null;
    }
    
    public static RingModel fetchRing(String roleId, String page, Boolean around) {
        UrlBuilder url;
        // Same endpoint choice as fetchWall: the shared ring endpoint when around is true,
        // otherwise the role endpoint with roleid; around must be non-null.
        if (around) {
            url = new UrlBuilder(AROUND_RING_URL);
        } else {
            url = new UrlBuilder(ROLE_RING_URL);
            url.appendParam("roleid", roleId);
        }
        url.appendParam("page", page);
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, RingModel.class): null;
    }
    
    public static MyFavItemModel fetchMyFavItems(String userId, String token) {
        UrlBuilder url = new UrlBuilder(MY_FAV_ITEM_URL);
        url.appendParam("userid", userId);
        url.appendParam("token", token);
        // Uses the one-argument fetchWithCache overload, unlike the item lists which pass the
        // 15-minute lifetime explicitly.
        String json = fetchWithCache(url);
        return json != null? parseJson(json, MyFavItemModel.class): null;
    }
    
    public static MyFavItemModel fetchMyFavItemsPage(String userId, String token, int page) {
        UrlBuilder url = new UrlBuilder(MY_FAV_ITEM_URL);
        url.appendParam("userid", userId);
        url.appendParam("token", token);
        url.appendParam("page", String.valueOf(page));
        String json = fetchWithCache(url);
        return json != null? parseJson(json, MyFavItemModel.class): null;
    }
    
    /**
     * 双排英雄列表
     * 
     * @param enName
     * @return
     */
    public static String fetchDuoList(String enName) {
        UrlBuilder url = new UrlBuilder(ROLE_DUO_LIST_URL);
        url.appendParam("enname", enName);
        // Returns the raw reply string, or null, without parsing it into a model.
        return fetchWithCache(url);
    }
    
    /**
     * 获取已经收藏的英雄
     * 
     * @param userId
     * @param token
     * @return
     */
    public static MyFavHeroModel fetchMyFavHeroes(String userId, String token) {
        UrlBuilder url = new UrlBuilder(MY_FAV_ROLE_URL);
        url.appendParam("userid", userId);
        url.appendParam("token", token);
        String json = fetchWithCache(url);
        return json != null? parseJson(json, MyFavHeroModel.class): null;
    }
    
    /**
     * 我的评论
     * 
     * @param userId
     * @param token
     * @return
     */
    public static CommentModel fetchMyComments(String userId, String token) {
        UrlBuilder url = new UrlBuilder(MY_COMMENT_URL);
        url.appendParam("userid", userId);
        url.appendParam("token", token);
        String json = fetchWithCache(url);
        return json != null? parseJson(json, CommentModel.class): null;
    }
    
    public static CommentModel fetchMyCommentsPage(String userId, String token, int page) {
        UrlBuilder url = new UrlBuilder(MY_COMMENT_URL);
        url.appendParam("userid", userId);
        url.appendParam("token", token);
        url.appendParam("page", String.valueOf(page));
        String json = fetchWithCache(url);
        return json != null? parseJson(json, CommentModel.class): null;
    }
    
    public static PostFileModel uploadAvatar(String userId, String token, String filePath) {
        UrlBuilder url = new UrlBuilder(NEW_AVATAR_URL);
        // userid and token go into a map passed to the inherited uploadFile along with the local
        // file path, rather than onto the URL, which carries no parameters of its own.
        Map<String, String> files = new HashMap<String, String>();
        files.put("userid", userId);
        files.put("token", token);
        String json = uploadFile(url, files, filePath);
        return json != null? parseJson(json, PostFileModel.class): null;
    }
    
    public static CataAndFilterModel fetchCataAndFilter(String id) {
        UrlBuilder url = new UrlBuilder(MENU_CHILDREN_URL);
        url.appendParam("menu_id", id);
        url.appendParam("two_level_children", "1");
        // Two levels of menu children, requested with the long 12-hour lifetime.
        String json = fetchWithCache(url, CACHE_LONG_SECONDS);
        return json != null? parseJson(json, CataAndFilterModel.class): null;
    }
    
    public static CataAndFilterModel fetchCataAndFilterByType(String id) {
        UrlBuilder url = new UrlBuilder(MENU_CHILDREN_URL);
        url.appendParam("cattype", id);
        // Goes through refreshCache rather than fetchWithCache, and filters by cattype instead of
        // menu_id.
        String json = refreshCache(url);
        return json != null? parseJson(json, CataAndFilterModel.class): null;
    }
    
    public static InfoItemUserDegreeModel fetchInfoItemUserDegree(String id, String userId) {
        UrlBuilder url = new UrlBuilder(USER_DEGREE_URL);
        url.appendParam("id", id);
        url.appendParam("userid", userId);
        // id and userid are sent unchanged; a null userid is dropped by appendParam rather than
        // sent empty.
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, InfoItemUserDegreeModel.class): null;
    }
    
    public static String buildUserDegreeUrl(String id, String userId) {
        UrlBuilder url = new UrlBuilder(USER_DEGREE_URL);
        url.appendParam("id", id);
        url.appendParam("userid", userId);
        // Returns the buffer via toString, so the string has the same base URL and parameters as
        // fetchInfoItemUserDegree but none of the common parameters that build and
        // buildWithVersion add.
        return url.toString();
    }
    
    /**
     * CommentModel
     * 
     * @param id
     * @param page
     * @return
     */
    public static CommentModel fetchItemComments(String id, String page) {
        UrlBuilder url = new UrlBuilder(ITEM_COMMENTS_URL);
        url.appendParam("id", id);
        url.appendParam("page", page);
        // Item comments use the shortest, 5-minute lifetime.
        String json = fetchWithCache(url, CACHE_SHORT_SECONDS);
        return json != null? parseJson(json, CommentModel.class): null;
    }
    
    public static String buildItemCommentsUrl(String id) {
        UrlBuilder url = new UrlBuilder(ITEM_COMMENTS_URL);
        url.appendParam("id", id);
        // page is fixed to 1, so this string equals what fetchItemComments(id, "1") holds before
        // the common parameters are added.
        url.appendParam("page", "1");
        return url.toString();
    }
    
    /**
     * 对攻略发表评论
     * 
     * @param userId
     * @param token
     * @param itemId
     * @param content
     * @return
     */
    public static DataModel commentItem(String userId, String token, String itemId, String content) {
        UrlBuilder url = new UrlBuilder(COMMENT_ITEM_URL);
        // itemtype is always the literal item, so this method only comments on items.
        url.appendParam("itemtype", "item");
        url.appendParam("userid", userId);
        url.appendParam("token", token);
        url.appendParam("itemid", itemId);
        url.appendParam("content", content);
        // Sent directly, bypassing fetchWithCache, the same way as login.
        String json = HttpUtil.getText(url.buildWithVersion(0), false);
        return json != null? parseJson(json, DataModel.class): null;
    }
    
    /**
     * 对攻略做互动操作
     * 
     * @param userId
     * @param token
     * @param itemId
     * @param action
     *            操作类型
     * @return
     */
    public static DataModel interactItem(String userId, String token, String itemId, String action) {
        UrlBuilder url = new UrlBuilder(INTERACT_ITEM_URL);
        url.appendParam("itemtype", "item");
        url.appendParam("userid", userId);
        url.appendParam("token", token);
        url.appendParam("itemid", itemId);
        // action is forwarded unchecked; GOOD_ACTION, BAD_ACTION, FAV_ACTION and DEFAV_ACTION are
        // the values defined for it. The request then bypasses the cache like commentItem.
        url.appendParam("action", action);
        String json = HttpUtil.getText(url.buildWithVersion(0), false);
        return json != null? parseJson(json, DataModel.class): null;
    }
    
    /**
     * 获取菜单更新时间
     * 
     * @param catId
     * @return
     */
    public static VideoUpdateModel fetchVideoUpdate(String catId) {
        UrlBuilder url = new UrlBuilder(MENU_UPDATE_TIME_URL);
        // catId is sent as the cattype parameter.
        url.appendParam("cattype", catId);
        String json = fetchWithCache(url, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, VideoUpdateModel.class): null;
    }
    
    /**
     * 检测更新
     * 
     * @param context
     * @return
     */
    public static DataModel checkUpdate(Context context) {
        UrlBuilder url = new UrlBuilder(CHECK_UPDATE_URL);
        // The cast assumes an Activity. If it or any later step throws, the exception is printed
        // and every parameter not yet appended is left out. The request still goes out, so with a
        // non-Activity context only the bare endpoint plus common parameters is fetched.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            url.appendParam("pkg", AppUtils.getPackageName());
            url.appendParam("cha", AppUtils.getChannelId());
            url.appendParam("osi", String.valueOf(Build.VERSION.SDK_INT));
            url.appendParam("oss", Build.VERSION.RELEASE);
            url.appendParam("cpu", Build.CPU_ABI);
            url.appendParam("mem", "");
            url.appendParam("dev", Build.ID);
            // Screen size from the metrics filled in above; a 1080x1920 display sends pw=1080 and
            // ph=1920.
            url.appendParam("pw", String.valueOf(dm.widthPixels));
            url.appendParam("ph", String.valueOf(dm.heightPixels));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike login and the item actions, this goes through fetchWithCache with its default
        // lifetime.
        String json = fetchWithCache(url);
        return json != null? parseJson(json, DataModel.class): null;
    }
    
    /**
     * 获取攻略详细内容，缓存12小时
     * 
     * @param id
     * @return
     */
    public static InfoDetailModel fetchInfoDetail(String id) {
        UrlBuilder builder = new UrlBuilder(ITEM_DETAIL_URL);
        builder.appendParam("id", id);
        String json = fetchWithCache(builder, CACHE_LONG_SECONDS);
        return json != null? parseJson(json, InfoDetailModel.class): null;
    }
    
    public static DataModel fetchHotComments(String itemId) {
        UrlBuilder builder = new UrlBuilder(HOT_COMMENTS_URL);
        builder.appendParam("itemid", itemId);
        // Hot comments use the 15-minute lifetime, longer than the 5-minute lifetime for the full
        // comment list.
        String json = fetchWithCache(builder, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, DataModel.class): null;
    }
    
    public static VideoInfoModel fetchVideoInfo(String itemId) {
        UrlBuilder builder = new UrlBuilder(VIDEO_INFO_URL);
        builder.appendParam("itemid", itemId);
        // Default lifetime via the one-argument overload.
        String json = fetchWithCache(builder);
        return json != null? parseJson(json, VideoInfoModel.class): null;
    }
    
    public static InfoItemModel searchItems(String keyword, int page) {
        UrlBuilder builder = new UrlBuilder(SEARCH_ITEM_URL);
        // The keyword is URL-encoded by appendParam; URLEncoder turns a space into '+', so "a b"
        // is sent as keyword=a+b.
        builder.appendParam("keyword", keyword);
        builder.appendParam("page", String.valueOf(page));
        
        String json = fetchWithCache(builder, CACHE_MEDIUM_SECONDS);
        return json != null? parseJson(json, InfoItemModel.class): null;
    }

    /**
     * 详情页是否加载热门评论
     */
    public static boolean isHotCommentEnabled() {
        // Always true; no setting or server value is consulted.
        return true;
    }
}
