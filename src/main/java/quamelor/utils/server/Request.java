package quamelor.utils.server;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import quamelor.App;
import quamelor.utils.bitmap.BitmapHelper;
import quamelor.utils.helpers.file.FileHelper;

/**
 * One API request run by ServerHelper: method, URL, properties and an optional multipart file.
 * The properties go to the query string for GET and URL_PARAMETER requests, else to the body as a
 * form (URL_ENCODED, the default for other methods) or as a JSON object (JSON). The reply is parsed
 * into T, taken from the subclass's type argument.
 */
public class Request<T> {

    /**
     * Where the properties are sent and, for a body, how they are encoded.
     */
    public enum ContentType {
        URL_PARAMETER("application/x-www-form-urlencoded"),
        URL_ENCODED("application/x-www-form-urlencoded"),
        JSON("application/json; charset=utf-8");

        private final String mimeType;

        ContentType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    private static final String CHARSET = "UTF-8";

    private final Method method;
    private String url;
    private final JsonObject properties = new JsonObject();
    private ContentType contentType;
    private T defaultResponseValue;

    private byte[] multipartData;
    private String multipartName;
    private String multipartFileName;
    private String multipartContentType;

    /**
     * Where the request was created; kept only in debug builds for ServerHelper's log.
     */
    private final String stackTrace;

    public Request(Method method) {
        this(method, null);
    }

    /**
     * A POST to the given URL.
     */
    public Request(String url) {
        this(Method.POST, url);
    }

    public Request(Method method, String url) {
        this.method = method;
        this.url = url;
        if (App.get().isDebug()) {
            StringWriter writer = new StringWriter();
            new Throwable("request created").printStackTrace(new PrintWriter(writer));
            stackTrace = writer.toString();
        } else {
            stackTrace = null;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The method name, e.g. "GET".
     */
    public String getMethod() {
        return method.name();
    }

    // ======================================
    // Properties
    // ======================================

    /**
     * Adds a property; booleans and numbers keep their JSON type, anything else is sent as its
     * string form. A null value is not sent.
     */
    public void addProperty(String name, Object value) {
        if (value instanceof Boolean) {
            properties.addProperty(name, (Boolean) value);
        } else if (value instanceof Number) {
            properties.addProperty(name, (Number) value);
        } else if (value != null) {
            properties.addProperty(name, value.toString());
        }
    }

    public JsonObject getProperties() {
        return properties;
    }

    /**
     * The properties that have a value, as strings, in the order they were added.
     */
    public Set<Map.Entry<String, String>> getPropertySet() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && !value.isJsonNull()) {
                map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return map.entrySet();
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * The Content-Type header value for the body.
     */
    public String getContentType() {
        return getEffectiveContentType().mimeType;
    }

    /**
     * GET always sends its properties in the query string; other methods without an explicit
     * content type send them as a form.
     */
    private ContentType getEffectiveContentType() {
        ContentType type;
        if (method == Method.GET) {
            type = ContentType.URL_PARAMETER;
        } else if (contentType != null) {
            type = contentType;
        } else {
            type = ContentType.URL_ENCODED;
        }
        return type;
    }

    private boolean hasProperties() {
        return !getPropertySet().isEmpty();
    }

    public boolean hasQuery() {
        return getEffectiveContentType() == ContentType.URL_PARAMETER && hasProperties();
    }

    /**
     * The query string including its leading "?", e.g. "?band_id=5&limit=20"; empty when the
     * properties are not sent in the URL.
     */
    public String getQuery() {
        return hasQuery() ? "?" + encodeForm() : "";
    }

    public boolean hasBody() {
        return getEffectiveContentType() != ContentType.URL_PARAMETER && hasProperties();
    }

    /**
     * The properties encoded for the body: a JSON object for JSON, else a form string.
     */
    public String getPropertyString() {
        return getEffectiveContentType() == ContentType.JSON ? properties.toString() : encodeForm();
    }

    private String encodeForm() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : getPropertySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), CHARSET))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    // ======================================
    // Multipart
    // ======================================

    /**
     * Sends the bitmap as a JPEG file part.
     */
    public void setMultipartData(Bitmap bitmap, String name, String fileName) {
        setMultipartData(BitmapHelper.getJPEGImageBytes(bitmap), name, fileName);
    }

    public void setMultipartData(File file, String name, String fileName) {
        setMultipartData(FileHelper.fileToBytes(file), name, fileName);
    }

    public void setMultipartData(byte[] data, String name, String fileName) {
        multipartData = data;
        multipartName = name;
        multipartFileName = fileName;
    }

    public void setMultipartContentType(String multipartContentType) {
        this.multipartContentType = multipartContentType;
    }

    public boolean isMultipart() {
        return multipartData != null;
    }

    public byte[] getMultipartData() {
        return multipartData;
    }

    public String getMultipartName() {
        return multipartName;
    }

    public String getMultipartFileName() {
        return multipartFileName;
    }

    public String getMultipartContentType() {
        return multipartContentType;
    }

    // ======================================
    // Response
    // ======================================

    /**
     * The value a BaseResponse carries as data when the request brought no parsed reply.
     */
    public void setDefaultResponseValue(T defaultResponseValue) {
        this.defaultResponseValue = defaultResponseValue;
    }

    public T getDefaultResponseValue() {
        return defaultResponseValue;
    }

    /**
     * The type to parse the reply into: the type argument the subclass gives Request, else the
     * class of the default response value, else Object.
     */
    public Type getResponseType() {
        Type type = null;
        Class<?> cls = getClass();
        while (cls != null && cls != Request.class) {
            Type superType = cls.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == Request.class) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (!(argument instanceof TypeVariable)) {
                    type = argument;
                }
                break;
            }
            cls = cls.getSuperclass();
        }
        if (type == null) {
            type = defaultResponseValue != null ? defaultResponseValue.getClass() : Object.class;
        }
        return type;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
