/*
 * Performs blocking HTTP requests and returns response bodies as text or streams. Failures become
 * HttpStatusException, which the public wrappers catch, print and, when asked, forward to a
 * registered Android Handler. GET requests go through requestStream over HttpURLConnection, with
 * an HTTPS socket factory installed first. Form and raw-body POSTs each use a fresh
 * DefaultHttpClient, and file uploads build a multipart body by hand. Most text readers drop line
 * breaks and rewrite the JSON key "_id" to "id" on each line. The Handler is static shared state,
 * so setHandler changes error reporting for every caller until it is replaced.
 */
package com.evvenix.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evvenix.base.TrustAllManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class HttpUtil {

    /**
     * Status codes compared against HttpURLConnection responses in checkStatusCode; NetCache turns
     * 200 and 304 into strings to compare with the code field of JSON replies.
     */
    public static final int CODE_OK = 200;
    public static final int CODE_NOT_MODIFIED = 304;
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_UNAUTHORIZED = 401;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_NOT_ACCEPTABLE = 406;
    public static final int CODE_SERVER_ERROR = 500;
    public static final int CODE_BAD_GATEWAY = 502;
    public static final int CODE_UNAVAILABLE = 503;
    /**
     * Socket timeout in milliseconds, used only by postBody; requestStream sets its own 10 s
     * connect and 50 s read timeouts.
     */
    public static final int SOCKET_TIMEOUT_MS = 30000;
    /**
     * Shared text for every transport failure wrapped in HttpStatusException, and the suffix that
     * statusMessage appends to a status code.
     */
    private static final String NETWORK_ERROR_MESSAGE = "网络异常，请稍后重试！";

    /**
     * Receiver for notifyError; while it is null, errors are only printed by the catching method.
     */
    private static Handler handler = null;

    static TrustManager[] trustAllCerts = new TrustAllManager[]{new TrustAllManager()};

    /**
     * Passes each check to the platform's default hostname verifier; requestStream sets it on
     * every HTTPS connection it opens.
     */
    static HostnameVerifier hostnameVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    };

    /**
     * Reports errors to the handler by default; returns null on any failure.
     */
    public static InputStream openStream(String address) {
        return openStream(address, true);
    }

    /**
     * Returns the body stream of a 200 GET response, or null. The caller owns the stream and must
     * close it, as getWithQuery does in its finally block.
     */
    public static InputStream openStream(String address, boolean showError) {
        InputStream inputStream = null;
        try {
            inputStream = requestStream(address);
        } catch (HttpStatusException e) {
            e.printStackTrace();
            if (showError) {
                notifyError(e);
            }
        }

        return inputStream;
    }

    /**
     * Replaces the single static Handler used by every request's error reporting; passing null
     * stops the messages.
     */
    public static void setHandler(Handler handler) {
        HttpUtil.handler = handler;
    }

    /**
     * Sends what=1 with the exception as obj, so the receiver runs on the Handler's own looper
     * thread and can read the exception's message there. With no handler set, the error goes
     * nowhere beyond the caller's stack trace print.
     */
    private static void notifyError(HttpStatusException exception) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = exception;
            msg.setTarget(handler);
            msg.sendToTarget();
        }
    }

    /**
     * Builds a TLS context with null key and trust managers, so the platform defaults apply. Its
     * factory is installed as the process-wide default for HttpsURLConnection, and this runs
     * before every HTTPS GET. A failure is only printed, and the previous default stays.
     */
    private static void initDefaultSsl() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the body stream only for status 200. Any other status throws through
     * checkStatusCode, and I/O failures throw with the shared network message. An OutOfMemoryError
     * is swallowed and yields null.
     */
    private static InputStream requestStream(String address) throws HttpStatusException {

        InputStream inputStream = null;

        try {
            URL url = new URL(address);
            HttpURLConnection conn = null;
            String protocol = url.getProtocol();

            // The protocol is lowercased before the compare, so an uppercase scheme also takes the
            // HTTPS branch.
            if (protocol.toLowerCase().equals("https")) {
                initDefaultSsl();
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(50 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "text/xml");

            // getResponseCode sends the request. For example, a 404 falls through to
            // checkStatusCode, which throws with "404:" plus the network message and a trailing
            // newline.
            if (conn.getResponseCode() == CODE_OK) {
                inputStream = conn.getInputStream();
            } else {
                checkStatusCode(conn.getResponseCode());
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (UnknownHostException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (SocketTimeoutException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (ConnectTimeoutException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (IOException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        }

        return inputStream;
    }

    /**
     * Throws for every status except 200. All the grouped cases build the same exception, carrying
     * the numeric status and the text from statusMessage.
     */
    private static void checkStatusCode(int statusCode) throws HttpStatusException {

        String message = statusMessage(statusCode) + "\n";

        switch (statusCode) {
            case CODE_OK:
                break;
            case CODE_BAD_REQUEST:
            case CODE_NOT_FOUND:
            case CODE_NOT_MODIFIED:
            case CODE_NOT_ACCEPTABLE:
                throw new HttpStatusException(message, statusCode);
            case CODE_UNAUTHORIZED:
                throw new HttpStatusException(message, statusCode);
            case CODE_FORBIDDEN:
                throw new HttpStatusException(message, statusCode);
            case CODE_SERVER_ERROR:
            case CODE_BAD_GATEWAY:
            case CODE_UNAVAILABLE:
                throw new HttpStatusException(message, statusCode);
            default:
                throw new HttpStatusException(message, statusCode);
        }
    }

    /**
     * Every code maps to "<code>:" followed by the network message; for example, 503 gives "503:"
     * and then that text.
     */
    private static String statusMessage(int statusCode) {
        switch (statusCode) {
            default:
                return statusCode + ":" + NETWORK_ERROR_MESSAGE;
        }
    }

    /**
     * Appends "?query" only when query is non-empty, so address a with query x=1 requests a?x=1.
     * Returns null when the request failed, with the error already sent to the handler. Otherwise
     * the body is decoded with the platform charset, and the stream is closed even if reading
     * throws.
     */
    public static String getWithQuery(String address, String query) throws Exception {
        String url = address;
        if (query != null && !query.equals("")) {
            url = address + "?" + query;
        }

        InputStream in = openStream(url);
        if (in != null) {
            try {
                return readStream(in);
            } finally {
                in.close();
            }
        } else {
            return null;
        }
    }

    public static String postParameters(String address, List<Parameter> parameters) throws Exception {
        return null;
    }

    /**
     * Copies the stream into memory in 1024-byte chunks and decodes it with the default charset,
     * keeping line breaks, unlike getText. An IOException is rethrown as a plain Exception. The
     * caller closes in.
     */
    public static String readStream(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = in.read(buffer)) != -1) {
                bo.write(buffer, 0, len);
            }
            return new String(bo.toByteArray());
        } catch (IOException e) {
            throw new Exception(e.getMessage(), e);
        } finally {
            bo.close();
        }
    }

    public static String getText(String address) {
        return getText(address, true);
    }

    /**
     * Reads the GET body line by line, dropping line terminators and renaming "_id" keys. Returns
     * null on any error, including an OutOfMemoryError swallowed in requestStream. Only an
     * HttpStatusException reaches the handler, and only when showError is true.
     */
    public static String getText(String address, boolean showError) {

        // the query is left out: it can carry a password or token
        Log.i(HttpUtil.class.getName(), address.split("\\?")[0]);
        try {
            InputStream is = requestStream(address);

            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line = rd.readLine();
                while (line != null) {
                    // readLine strips terminators, so a multi-line body becomes one line; the
                    // replace matches only the exact quoted key "_id".
                    sb.append(line.replace("\"_id\"", "\"id\""));
                    line = rd.readLine();
                }
                rd.close();

                return sb.toString();
            }
        } catch (HttpStatusException e) {
            e.printStackTrace();
            if (showError) {
                notifyError(e);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the response text, or null on failure. postBody reads the body whatever the HTTP
     * status is, so only transport errors reach the handler.
     */
    public static String postText(String address, String text, boolean showError) {
        String result = null;
        try {
            result = postBody(address, text);
        } catch (HttpStatusException e) {
            e.printStackTrace();
            if (showError) {
                notifyError(e);
            }
        }

        return result;
    }

    /**
     * Sends body as a string entity; a null body sends no entity. A fresh client is created for
     * each call. Every exception, not only network ones, becomes HttpStatusException with the
     * network message.
     */
    private static String postBody(String url, String body) throws HttpStatusException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        // The timeout is set on this request's own params, so it applies only to this request.
        HttpParams params = httpPost.getParams();
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT_MS);

        try {
            if (body != null) {
                StringEntity entity = new StringEntity(body);
                httpPost.setEntity(entity);
            }
            StringBuilder sb = new StringBuilder();
            org.apache.http.HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));

            String line = null;
            line = reader.readLine();
            while (line != null) {
                line = line.replace("\"_id\"", "\"id\"");
                sb.append(line);
                line = reader.readLine();
            }
            return sb.toString();
        } catch (ClientProtocolException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (UnknownHostException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (SocketTimeoutException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (ConnectTimeoutException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (Exception e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } finally {
            // The return value is computed before finally runs, so the entity stream has been
            // fully read before the client's connections are shut down.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public static String postForm(String url, List<NameValuePair> params) {
        return postForm(url, params, true);
    }

    /**
     * Same catch, print and notify wrapper as postText, around a URL-encoded POST.
     */
    public static String postForm(String address, List<NameValuePair> params, boolean showError) {
        String result = null;
        try {
            result = doPostForm(address, params);
        } catch (HttpStatusException e) {
            e.printStackTrace();
            if (showError) {
                notifyError(e);
            }
        }

        return result;
    }

    /**
     * Encodes params as a UTF-8 URL-encoded form. Like postBody, it reads the body regardless of
     * status, joining lines and renaming "_id" to "id".
     */
    private static String doPostForm(String url, List<NameValuePair> params) throws HttpStatusException {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            org.apache.http.HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));

            String line = null;
            line = reader.readLine();
            while (line != null) {
                line = line.replace("\"_id\"", "\"id\"");
                sb.append(line);
                line = reader.readLine();
            }
            return sb.toString();
        } catch (ClientProtocolException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (UnknownHostException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (SocketTimeoutException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (ConnectTimeoutException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } catch (Exception e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Loads the whole file at path into memory, then posts it as the single form field "file"
     * together with the text fields in param. A null type falls back to application/octet-stream
     * in FilePart. Returns null when the file cannot be read or the upload fails.
     */
    public static String uploadFile(String url, String path, String type, Map<String, String> param, boolean showError) {
        String result = null;
        byte[] fileContent = readFileBytes(path);
        if (fileContent != null) {
            // The full path, not just the file name, is sent as the filename in the part header.
            FilePart[] parts = {
                    new FilePart(path, fileContent, "file", type)
            };
            try {
                result = postMultipart(url, param, parts);
            } catch (HttpStatusException e) {
                e.printStackTrace();
                if (showError) {
                    notifyError(e);
                }
            }
        }

        return result;
    }

    /**
     * Returns null when opening or reading fails. A single read call fills an array sized from
     * available().
     */
    private static byte[] readFileBytes(String path) {
        byte[] fileContent = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            fileContent = new byte[fis.available()];
            fis.read(fileContent);
            fis.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileContent;
    }

    /**
     * One file in a multipart upload: the raw bytes, the filename and form field name written into
     * the part header, and the content type. The content type stays application/octet-stream when
     * the constructor gets null.
     */
    public static class FilePart {

        private byte[] content;
        private String fileName;
        private String formName;
        private String contentType = "application/octet-stream";

        public FilePart(String filePath, byte[] content, String formName, String contentType) {
            this.content = content;
            this.fileName = filePath;
            this.formName = formName;

            if (contentType != null) {
                this.contentType = contentType;

            }
        }

        public byte[] getContent() {
            return content;
        }

        public void setContent(byte[] content) {
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFormName() {
            return formName;
        }

        public void setFormName(String formName) {
            this.formName = formName;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

    }

    /**
     * Writes file parts first, then text fields, then the closing delimiter. params must not be
     * null. A non-200 status throws HttpStatusException.
     */
    private static String postMultipart(String actionUrl, Map<String, String> params, FilePart[] files) throws HttpStatusException {
        try {
            // Fixed multipart delimiter. Each part starts with "--" plus this value, and the body
            // ends with "--" plus it plus "--".
            String BOUNDARY = "-----------------------------7db03b1f01c4";
            URL url = new URL(actionUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept",
                    "text/html,application/xhtml+xml,application/xml,video/3gpp,image/png, image/jpeg, image/jpg, image/pjpeg, ");
            conn.setRequestProperty("Accept-Language", "zh-cn");
            conn.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data" + "; boundary="
                            + BOUNDARY);

            conn.setRequestProperty("Connection", "Keep-Alive");

            StringBuilder sb = new StringBuilder();
            // Getting the output stream connects, so every header must be set before this call.
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            if (files != null && files.length > 0) {
                for (FilePart file : files) {

                    // Each part is "--boundary", then Content-Disposition with name and filename,
                    // then Content-Type and a blank line, then the raw bytes and a closing CRLF.
                    String head = "Content-Disposition: form-data; name=\"" + file.getFormName() + "\";filename=\""
                            + file.getFileName() + "\"\r\n";
                    String content = "Content-Type: " + file.getContentType() + "\r\n\r\n";
                    ds.write(("--" + BOUNDARY + "\r\n" + head + content).getBytes());

                    ds.write(file.getContent(), 0, file.getContent().length);
                    ds.write("\r\n".getBytes());
                }
            }
            // Text fields are buffered in sb and written after all file parts. Header strings are
            // encoded with the platform charset.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                sb.append(entry.getValue());
                sb.append("\r\n");
            }

            ds.write(sb.toString().getBytes());
            // Writes the closing delimiter; flush pushes the body out before getResponseCode reads
            // the reply.
            ds.write(("--" + BOUNDARY + "--" + "\r\n").getBytes());
            ds.flush();

            int res = conn.getResponseCode();
            // On 200, sb is reused to collect the response, joining lines and renaming "_id". Any
            // other status throws with that status code.
            if (res == CODE_OK) {
                InputStream is = conn.getInputStream();
                sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line = null;
                line = rd.readLine();
                while (line != null) {
                    line = line.replace("\"_id\"", "\"id\"");
                    sb.append(line);
                    line = rd.readLine();
                }
            } else {
                throw new HttpStatusException("请求url失败", res);
            }
            ds.close();
            conn.disconnect();
            return sb.toString();
        } catch (IOException e) {
            throw new HttpStatusException(NETWORK_ERROR_MESSAGE, e);
        }

    }
}
