/*
 * Turns a Youku m3u8 playlist URL into a direct MP4 URL when it can. resolveMp4Url checks the
 * URL's shape with isRealM3u8Url, takes the id with extractVid, builds a smartphone pvs request
 * from that id and follows its redirects with resolveRedirect. Any step that fails returns the
 * input URL.
 */
package com.evvenix.base;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 优酷视频地址解析工具
 *
 */
public class YoukuUrlHelper {

    /**
     * 解析重定向地址
     *
     * @param urlStr 原url
     * @return 返回重定向url
     */
    public static String resolveRedirect(String urlStr) {

        String newUrl = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false); // 不自动转向，自己手动再Load
            // getHeaderField sends the request and reads Location from this one response. When the
            // header is missing or is not a URL, the constructor throws and the catch returns the
            // current URL.
            newUrl = new URL(conn.getHeaderField("Location")).toString();
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return urlStr;
        } catch (IOException e) {
            e.printStackTrace();
            return urlStr;
        }

        // Each call follows one hop and then recurses on the target. It stops when Location names
        // the current URL or a catch fires, so the result is the last URL in the chain.
        if (!newUrl.equals("") && !newUrl.equals(urlStr)) {
            return resolveRedirect(newUrl);
        } else {
            return urlStr;
        }
    }

    public static boolean isRealM3u8Url(String url) {
        if (url == null)
            return false;

        if (url.startsWith("http://v.youku.com/player/getRealM3U8")
                && (url.endsWith("type/mp4/video.m3u8") || url.endsWith("type//video.m3u8"))) {
            return true;
        }
        return false;
    }

    public static String extractVid(String url) {
        String regex = "vid/([A-Za-z0-9_-]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            // group(0) is the whole match, for example vid/XMA_1 from
            // .../vid/XMA_1/type/mp4/video.m3u8, and substring(4) drops the four characters vid/.
            // The character class stops at the next slash.
            return matcher.group(0).substring(4);
        } else {
            return "";
        }
    }

    public static String resolveMp4Url(String url) {
        if (isRealM3u8Url(url)) {
            String vid = extractVid(url);
            if (vid != null && !vid.equals("")) {
                String redirectUrl = "http://m.youku.com/smartphone/pvs?vid=" + vid + "&format=3gphd";
                String mp4Url = YoukuUrlHelper.resolveRedirect(redirectUrl);
                // A chain is accepted only if it ends in .mp4; otherwise the original playlist URL
                // is returned.
                if (mp4Url.endsWith(".mp4")) {
                    return mp4Url;
                }
            }
        }
        return url;
    }

}
