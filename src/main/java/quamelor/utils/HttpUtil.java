/*
 * Every public post overload funnels into execute. execute resolves the path through Backend.url,
 * writes a fixed-length body, reads the status and body, and maps them onto a BaseResponse;
 * formBody and multipartBody only build the bytes. The public methods catch an IOException from
 * building or sending and turn it into a response through setInetStatus, so an I/O failure comes
 * back as a response rather than an exception. Calls share no state beyond the constants.
 */
package quamelor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.api.client.json.jackson2.JacksonFactory;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.ServerErrors;
import quamelor.models.request.Backend;
import quamelor.utils.bitmap.BitmapHelper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.stream.StreamReader;

/**
 * Blocking HTTP POST for AppNetworkManager's hand-built URLs: a form, a multipart form with an
 * optional JPEG part, or a JSON body. The reply comes back as a BaseResponse: success for 2xx with
 * the body as getSuccessResponse(); for 400 and above the status 0 (3 for 401) and the errors
 * listed in the body ({"errors":[{"code":6501}]}); on an I/O failure the no-network status. It must
 * run off the main thread.
 */
public class HttpUtil {

    private static final String TAG = "quamelorHTTPDebug";
    private static final String CHARSET = "UTF-8";
    /**
     * The same value goes into the Content-Type header in post and into every separator
     * multipartBody writes, so the two must stay in step.
     */
    private static final String BOUNDARY = "Hu7f3kQz9Lm2";
    private static final String CRLF = "\r\n";
    /**
     * Milliseconds: 10 s to connect, 60 s without data while reading the reply.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    private HttpUtil() {
    }

    public static BaseResponse post(String url, List<NameValuePair> params, boolean isLog, Context ctx) {
        return post(url, params, null, null, isLog, ctx);
    }

    /**
     * With a bitmap the params and the bitmap (as a JPEG part named partName) go as
     * multipart/form-data, else the params go as a form.
     */
    public static BaseResponse post(String url, List<NameValuePair> params, Bitmap bitmap, String partName,
                                    boolean isLog, Context ctx) {
        // Here multipart is chosen only by whether a bitmap was given.
        return post(url, params, bitmap, partName, isLog, bitmap != null, ctx);
    }

    /**
     * As above, but isMultipart sends multipart/form-data even without a bitmap.
     */
    public static BaseResponse post(String url, List<NameValuePair> params, Bitmap bitmap, String partName,
                                    boolean isLog, boolean isMultipart, Context ctx) {
        BaseResponse response;
        try {
            if (isMultipart) {
                response = execute(url, "multipart/form-data; boundary=" + BOUNDARY,
                        multipartBody(params, bitmap, partName), isLog);
            } else {
                response = execute(url, "application/x-www-form-urlencoded; charset=" + CHARSET,
                        formBody(params).getBytes(CHARSET), isLog);
            }
        } catch (IOException e) {
            // The exception is not rethrown; the caller sees only the failed response.
            response = new BaseResponse();
            response.setInetStatus(e);
        }
        return response;
    }

    public static BaseResponse postWithJsonBody(String url, String json, boolean isLog, Context ctx) {
        BaseResponse response;
        try {
            // A null json is sent as an empty body of length 0.
            response = execute(url, "application/json; charset=" + CHARSET,
                    (json == null ? "" : json).getBytes(CHARSET), isLog);
        } catch (IOException e) {
            response = new BaseResponse();
            response.setInetStatus(e);
        }
        return response;
    }

    /**
     * Example: pairs (q, "a b") and (id, null) give q=a+b&id= because URLEncoder turns spaces into
     * + and a null value keeps its name with nothing after the equals sign. Null or empty params
     * give an empty string.
     */
    private static String formBody(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
                if (pair.getValue() != null) {
                    sb.append(URLEncoder.encode(pair.getValue(), CHARSET));
                }
            }
        }
        return sb.toString();
    }

    private static byte[] multipartBody(List<NameValuePair> params, Bitmap bitmap, String partName)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (params != null) {
            for (NameValuePair pair : params) {
                // Each part is a boundary line, a disposition header, a blank line, the value and
                // CRLF; values are written as plain UTF-8 bytes, not URL-encoded.
                out.write(("--" + BOUNDARY + CRLF
                        + "Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + CRLF
                        + CRLF).getBytes(CHARSET));
                if (pair.getValue() != null) {
                    out.write(pair.getValue().getBytes(CHARSET));
                }
                out.write(CRLF.getBytes(CHARSET));
            }
        }
        if (bitmap != null) {
            // The file name is partName plus .jpg, so partName avatar gives avatar.jpg.
            out.write(("--" + BOUNDARY + CRLF
                    + "Content-Disposition: form-data; name=\"" + partName + "\"; filename=\"" + partName + ".jpg\"" + CRLF
                    + "Content-Type: image/jpeg" + CRLF
                    + CRLF).getBytes(CHARSET));
            out.write(BitmapHelper.getJPEGImageBytes(bitmap));
            out.write(CRLF.getBytes(CHARSET));
        }
        // The closing delimiter ends in two dashes and is written even when there are no parts.
        out.write(("--" + BOUNDARY + "--" + CRLF).getBytes(CHARSET));
        return out.toByteArray();
    }

    private static BaseResponse execute(String url, String contentType, byte[] body, boolean isLog)
            throws IOException {
        BaseResponse response = new BaseResponse();
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.url(url)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends Content-Length and streams the body, so the bytes written
            // below must match body.length exactly.
            connection.setFixedLengthStreamingMode(body.length);
            if (isLog) {
                // Multipart bodies are logged only by size, since they may hold JPEG bytes.
                Log.i(TAG, "request = POST " + connection.getURL() + " " + contentType + " body "
                        + (contentType.startsWith("multipart") ? body.length + " bytes" : new String(body, CHARSET)));
            }

            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int code = connection.getResponseCode();
            // From 400 up the body is read from getErrorStream, because getInputStream throws for
            // those codes; that stream can be null, which gives an empty body.
            InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream()
                    : connection.getInputStream();
            String responseBody = in == null ? "" : StreamReader.streamToString(in);
            if (isLog) {
                Log.i(TAG, "response = HTTP " + code + " " + responseBody);
            }

            response.setRawResponse(responseBody);
            // Status -1 marks success. For example, 201 gives success with -1, 404 gives 0 with
            // errors parsed from the body, 401 gives 3, and a 3xx reaching here gives 0 with no
            // errors.
            if (code >= 200 && code < 300) {
                response.setSuccess(true);
                response.setStatus(-1);
            } else {
                response.setStatus(code == HttpURLConnection.HTTP_UNAUTHORIZED ? 3 : 0);
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST && !TextUtils.isEmpty(responseBody)) {
                    try {
                        // A body that is not an error list is only logged; the raw response and
                        // status already set stay as they are.
                        ServerErrors errors = new JacksonFactory().createJsonParser(responseBody).parse(ServerErrors.class);
                        if (errors != null) {
                            response.setErrors(errors.getErrors());
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "error body is not an error list: " + responseBody, e);
                    }
                }
            }
        } finally {
            // The finally block disconnects after an IOException too, and the IOException then
            // still reaches the public caller.
            connection.disconnect();
        }
        return response;
    }
}
