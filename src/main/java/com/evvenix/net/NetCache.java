/*
 * Fetches JSON text through HttpUtil.getText and keeps versioned copies in ResponseCache, keyed by
 * UrlBuilder.toString(). Requests carry the cached version through buildWithVersion, and the
 * reply's code field decides the outcome: "200" means fresh content, "304" means the cached copy
 * stands. fetchWithCache serves the cache when offline or on failure, and its ttl overload also
 * expires entries. fetchWithFallback seeds an empty cache from a bundled asset, and refreshCache
 * always goes to the network. Each call creates its own ResponseCache.
 */
package com.evvenix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.evvenix.anzoplayer.FileUtils;
import com.evvenix.base.ResponseCache;
import com.evvenix.model.BaseModel;
import com.evvenix.xyq.GameApplication;

import java.util.Map;

public class NetCache {

    public static final String TRUE_TEXT = "TRUE";
    public static final String FALSE_TEXT = "FALSE";
    public static final String OK_CODE = String.valueOf(HttpUtil.CODE_OK);
    public static final String NOT_MODIFIED_CODE = String.valueOf(HttpUtil.CODE_NOT_MODIFIED);

    /**
     * Returns null instead of throwing when fastjson cannot parse the response; callers treat null
     * as an unusable reply.
     */
    public static <T> T parseJson(String response, Class<T> clazz) {
        T object = null;
        try {
            object = JSON.parseObject(response, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * True only when the active network reports both isConnected and the CONNECTED state; any
     * exception gives false.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) GameApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Being offline, a null reply, an unparsable reply or code "304" each return the cached text,
     * which may be null. Otherwise the reply is returned, and it is stored only if its version is
     * newer. For example, local version 3 with reply version 5 stores the reply as version 5,
     * while reply version 3 is returned but not stored. A non-numeric version is caught and leaves
     * onlineVersion at 0.
     */
    public static String fetchWithCache(UrlBuilder urlBuilder) {
        String r = null;
        boolean isCacheData = false;
        ResponseCache cache = new ResponseCache();
        String cacheKey = urlBuilder.toString();

        if (!isNetworkAvailable()) {
            return cache.readContent(cacheKey);
        }
        int localVersion = cache.getVersion(cacheKey);
        r = HttpUtil.getText(urlBuilder.buildWithVersion(localVersion), false);
        if (r != null) {
            int onlineVersion = 0;
            try {
                BaseModel base = parseJson(r, BaseModel.class);
                if (base == null) {
                    // unparsable response: fall back to the cached copy
                    isCacheData = true;
                } else {
                    if (base.getCode() != null) {
                        if (base.getCode().equals(OK_CODE)) {
                            isCacheData = false;
                        } else if (base.getCode().equals(NOT_MODIFIED_CODE)) {
                            isCacheData = true;
                        }
                    }
                    if (base.getVersion() != null) {
                        onlineVersion = Integer.parseInt(base.getVersion());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isCacheData) {
                return cache.readContent(cacheKey);
            }

            if (onlineVersion > localVersion) {
                cache.updateCache(cacheKey, r, onlineVersion);
            }
        } else {
            return cache.readContent(cacheKey);
        }
        return r;
    }

    /**
     * An unexpired entry is returned without touching the network. On a miss while offline this
     * returns null, unlike fetchWithCache(UrlBuilder). A ttl of 0 or less skips the cache read but still
     * stores the response.
     */
    public static String fetchWithCache(UrlBuilder urlBuilder, int ttl) {

        String r = null;
        ResponseCache cache = new ResponseCache();
        String cacheKey = urlBuilder.toString();
        boolean hit = false;
        if (ttl > 0 && cache.isCached(cacheKey)) {
            hit = !cache.isExpired(cacheKey);
            if (hit) {
                Log.d(NetCache.class.getSimpleName(), "cacheKey " + cacheKey);
                return cache.readContent(cacheKey);
            }
        }

        if (!hit) {
            if (!isNetworkAvailable()) {
                return null;
            }
            // The cached version goes into the request URL through buildWithVersion.
            int version = cache.getVersion(cacheKey);

            r = HttpUtil.getText(urlBuilder.buildWithVersion(version), false);

            // A failed request returns null without reading the cache, not even an expired entry.
            if (r == null) {
                return r;
            }

            try {
                BaseModel base = parseJson(r, BaseModel.class);
                if (base != null && base.getCode() != null) {
                    // Expiry is absolute Unix seconds; for example, now 1000 s with ttl 60 gives
                    // 1060.
                    int expiresAt = (int) (System.currentTimeMillis() / 1000) + ttl;
                    if (base.getCode().equals(OK_CODE)) {
                        int newVersion = 0;
                        try {
                            if (base.getVersion() != null) {
                                newVersion = Integer.parseInt(base.getVersion());
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        cache.putWithExpire(cacheKey, r, newVersion, expiresAt);
                    } else if (base.getCode().equals(NOT_MODIFIED_CODE)) {
                        // On 304, the cached text replaces the reply and is stored again with a
                        // new expiry under the old version. A missing or empty copy is returned
                        // without being stored again.
                        r = cache.readContent(cacheKey);

                        if (r != null && !r.equals("")) {
                            cache.putWithExpire(cacheKey, r, version, expiresAt);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Posts the file as the "file" part with the default content type and no error notification.
     */
    public static String uploadFile(UrlBuilder ub, Map<String, String> params, String path) {
        String url = ub.build();
        return HttpUtil.uploadFile(url, path, null, params, false);
    }

    /**
     * Only when nothing is cached (version 0) and an asset name is given is the asset text
     * returned. It is also cached under its own version if that version is above 0. Otherwise the
     * normal network-or-cache path runs. A non-numeric asset version throws NumberFormatException
     * out of this method.
     */
    public static String fetchWithFallback(UrlBuilder ub, String file) {
        ResponseCache cache = new ResponseCache();
        String cacheKey = ub.toString();
        int version = cache.getVersion(cacheKey);

        if (version == 0 && file != null) {
            String local = FileUtils.readAssetText(GameApplication.appContext, file);
            BaseModel base = parseJson(local, BaseModel.class);

            if (base != null && base.getVersion() != null) {
                int localVersion = Integer.parseInt(base.getVersion());
                if (localVersion > version) {
                    cache.updateCache(cacheKey, local, localVersion);
                }
            }

            return local;
        } else {
            return fetchWithCache(ub);
        }
    }

    /**
     * Returns the fresh reply, or null when offline or when the request fails. The reply is stored
     * when its version exceeds the cached one. Unlike fetchWithCache, the raw reply is returned
     * even when its code is "304".
     */
    public static String refreshCache(UrlBuilder ub) {
        String r = null;
        ResponseCache cache = new ResponseCache();
        String cacheKey = ub.toString();

        if (!isNetworkAvailable()) {
            return null;
        } else {
            int version = cache.getVersion(cacheKey);
            r = HttpUtil.getText(ub.buildWithVersion(version), false);

            try {
                BaseModel base = parseJson(r, BaseModel.class);
                if (base != null && base.getVersion() != null) {
                    int onlineVersion = Integer.parseInt(base.getVersion());

                    if (onlineVersion > version) {
                        cache.updateCache(cacheKey, r, onlineVersion);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return r;
    }
}
