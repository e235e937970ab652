/*
 * Accumulates a request URL with URL-encoded query parameters, then produces the final string with
 * device, time, version and package parameters added. Parameters go into one buffer. build and
 * buildWithVersion extend a copy, so they can be called repeatedly, each with a fresh timestamp,
 * while toString returns the buffer without them.
 */
package com.evvenix.net;

import android.os.Build;

import com.evvenix.base.AppUtils;
import com.evvenix.xyq.GameApplication;

import java.net.URLEncoder;
import java.util.Date;

/**
 * 链接参数拼接类
 * 
 */
public class UrlBuilder {
    
    private final static String APP_CODE = "xyq";
    private StringBuilder buffer;
    
    public UrlBuilder(String url) {
        buffer = new StringBuilder();
        // Guarantees a '?' so every parameter can be added as &name=value; .../ItemsService/detail
        // with id 42 becomes .../detail?&id=42.
        if (!url.endsWith("?"))
            url += "?";
        buffer.append(url);
    }
    
    public StringBuilder getBuffer() {
        return buffer;
    }
    
    public String build() {
        return appendCommonParams(new StringBuilder(buffer)).toString();
    }
    
    /**
     * 添加版本号参数
     * 
     * @param version
     * @return
     */
    public String buildWithVersion(int version) {
        StringBuilder sb = appendCommonParams(new StringBuilder(buffer));
        sb.append("&version=" + version);
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return buffer.toString();
    }
    
    public StringBuilder appendParam(String field, String value) {
        try {
            // A null field or value is skipped silently. The live buffer is returned either way,
            // so editing it changes this builder.
            if (field == null || value == null)
                return buffer;
            buffer.append("&" + field + "=");
            buffer.append(URLEncoder.encode(value, "utf-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return buffer;
    }
    
    /**
     * 添加字段域
     * 
     * @param field
     * @param value
     * @return
     */
    public StringBuilder appendIntParam(String field, int value) {
        try {
            return appendParam(field, String.valueOf(value));
        } catch (Exception ex) {
            ex.printStackTrace();
            return buffer;
        }
    }
    
    /**
     * 添加字段域
     * 
     * @param field
     * @param value
     * @return
     */
    public StringBuilder appendObjectParam(String field, Object value) {
        try {
            // String.valueOf turns a null object into the text null, so unlike appendParam a null
            // value is still appended.
            return appendParam(field, String.valueOf(value));
        } catch (Exception ex) {
            ex.printStackTrace();
            return buffer;
        }
    }
    
    /**
     * Append common parameters to share in all URLs;
     * 
     * @param buffer
     */
    private StringBuilder appendCommonParams(StringBuilder buffer) {
        long t = new Date().getTime();
        // p is computed from the last four digits of the millisecond time: a t ending in 2345
        // gives 2345*3+2345 = 9380, and p always lies between 2345 and 32342.
        long p = (t % 10000) * 3 + 2345;
        
        buffer.append("&i_=" + AppUtils.getStoredDeviceId());
        buffer.append("&t_=" + t);
        buffer.append("&p_=" + p);
        
        buffer.append("&v_=" + AppUtils.getVersionCode(GameApplication.app));
        buffer.append("&a_=" + APP_CODE);
        buffer.append("&pkg_=" + GameApplication.app.getPackageName());
        buffer.append("&d_=android");
        buffer.append("&osv_=" + Build.VERSION.SDK_INT);
        return buffer;
    }
    
}
