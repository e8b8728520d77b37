/*
 * Sets up Stetho's Chrome DevTools inspector and its command-line dump plugins for an Android
 * application, and wraps HttpURLConnection so requests made through the wrapper appear in the
 * network inspector. openConnection opens a real connection for the URL and returns a
 * UrlConnection that forwards most calls to it. The wrapper keeps any request body written to its
 * getOutputStream in memory. Only connect() reports the request to the StethoURLConnectionManager,
 * writes that buffered body to the real connection and connects. The response stream is then
 * passed through the same manager so it is recorded as it is read, which means a body must be
 * written before connect() is called.
 */
package quamelor.utils.helpers;

import android.annotation.SuppressLint;
import android.app.Application;
import android.support.annotation.Nullable;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.urlconnection.ByteArrayRequestEntity;
import com.facebook.stetho.urlconnection.SimpleRequestEntity;
import com.facebook.stetho.urlconnection.StethoURLConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ContentHandlerFactory;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public class StethoHelper {
    /**
     * Both features use Stetho's default providers for the given application, and build() runs
     * after both enable calls so the initializer carries both of them into Stetho.initialize.
     */
    public static void init(Application app) {
        Stetho.InitializerBuilder initializerBuilder =
                Stetho.newInitializerBuilder(app);

        // Enable Chrome DevTools
        initializerBuilder
                .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(app));

        // Enable command line interface
        initializerBuilder
                .enableDumpapp(Stetho.defaultDumperPluginsProvider(app));

        Stetho.Initializer initializer = initializerBuilder.build();
        Stetho.initialize(initializer);
    }

    /**
     * Same as the two-argument form, but null is passed on as the request name to the
     * StethoURLConnectionManager.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, null);
    }

    public static URLConnection openConnection(URL url, @Nullable String requestName) throws IOException {
        // url.openConnection() does not connect yet. The cast throws ClassCastException for URLs
        // whose connection is not an HttpURLConnection, such as a file: URL.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        return new UrlConnection(urlConnection, requestName);
    }

    /**
     * Extends HttpURLConnection only so it can stand in where one is expected. Its own superclass
     * state is built with a null URL, and the instance methods below read and write the wrapped
     * connection instead. The static methods hide the JDK statics rather than override them and
     * change process-wide defaults.
     */
    public static class UrlConnection extends HttpURLConnection {
        /**
         * The public constructors call this with null, so the superclass url field stays null and
         * getURL is answered by the wrapped connection.
         */
        protected UrlConnection(URL url) {
            super(url);
        }

        /**
         * The connection that does the real network work, including headers, timeouts and the
         * response.
         */
        private HttpURLConnection mUrlConnection;
        /**
         * Holds every byte written through getOutputStream until connect(), so the whole request
         * body is kept in memory.
         */
        private ByteArrayOutputStream mFakeOutputStream = new ByteArrayOutputStream();
        /**
         * One manager per wrapper, tracking the lifecycle of this single request for the
         * inspector.
         */
        private StethoURLConnectionManager stethoManager;

        public UrlConnection(HttpURLConnection urlConnection) {
            this(urlConnection, "common request");
        }

        public UrlConnection(HttpURLConnection urlConnection, String name) {
            // The cast is needed because a bare null would match both the URL constructor and the
            // HttpURLConnection constructor.
            this((URL)null);
            mUrlConnection = urlConnection;
            stethoManager = new StethoURLConnectionManager(name);
        }

        public void connect() throws IOException {
            final SimpleRequestEntity requestEntity;
            // toByteArray() returns an empty array, not null, when nothing was written. An empty
            // body therefore takes the first branch, and no request entity is sent.
            final byte[] body = mFakeOutputStream.toByteArray();
            if (body == null || body.length <= 0) {
                requestEntity = null;
            }
            else {
                requestEntity = new ByteArrayRequestEntity(body);
            }
            // preConnect runs before the body is written or the socket opens, so the inspector
            // records the request headers and body as they are about to be sent.
            stethoManager.preConnect(mUrlConnection, requestEntity);
            try {
                if (requestEntity != null) {
                    // getOutputStream on the real connection works only if doOutput was turned on
                    // through setDoOutput, which is forwarded to it.
                    requestEntity.writeTo(mUrlConnection.getOutputStream());
                }
                mUrlConnection.connect();
                stethoManager.postConnect();
            } catch (IOException e) {
                // The failure is reported so the inspector shows the request as failed, then
                // rethrown so the caller still sees it. Only IOException takes this path.
                stethoManager.httpExchangeFailed(e);
                throw e;
            }
        }

        public boolean getAllowUserInteraction() {
            return mUrlConnection.getAllowUserInteraction();
        }

        public Object getContent() throws IOException {
            return mUrlConnection.getContent();
        }

        public Object getContent(Class[] types) throws IOException {
            return mUrlConnection.getContent(types);
        }

        public int getContentLength() {
            return mUrlConnection.getContentLength();
        }

        public String getContentType() {
            return mUrlConnection.getContentType();
        }

        public long getDate() {
            return mUrlConnection.getDate();
        }

        public static boolean getDefaultAllowUserInteraction() {
            return URLConnection.getDefaultAllowUserInteraction();
        }

        @Deprecated
        public static String getDefaultRequestProperty(String field) {
            return URLConnection.getDefaultRequestProperty(field);
        }

        public boolean getDefaultUseCaches() {
            return mUrlConnection.getDefaultUseCaches();
        }

        public boolean getDoInput() {
            return mUrlConnection.getDoInput();
        }

        public boolean getDoOutput() {
            return mUrlConnection.getDoOutput();
        }

        public long getExpiration() {
            return mUrlConnection.getExpiration();
        }

        public static FileNameMap getFileNameMap() {
            return URLConnection.getFileNameMap();
        }

        public String getHeaderField(int pos) {
            return mUrlConnection.getHeaderField(pos);
        }

        public Map<String, List<String>> getHeaderFields() {
            return mUrlConnection.getHeaderFields();
        }

        public Map<String, List<String>> getRequestProperties() {
            return mUrlConnection.getRequestProperties();
        }

        public void addRequestProperty(String field, String newValue) {
            mUrlConnection.addRequestProperty(field, newValue);
        }

        public String getHeaderField(String key) {
            return mUrlConnection.getHeaderField(key);
        }

        public int getHeaderFieldInt(String field, int defaultValue) {
            return mUrlConnection.getHeaderFieldInt(field, defaultValue);
        }

        public String getHeaderFieldKey(int posn) {
            return mUrlConnection.getHeaderFieldKey(posn);
        }

        public long getIfModifiedSince() {
            return mUrlConnection.getIfModifiedSince();
        }

        public InputStream getInputStream() throws IOException {
            // The manager wraps the real stream so the response body is recorded as the caller
            // reads it. getErrorStream below returns the real error stream unwrapped.
            return stethoManager.interpretResponseStream(mUrlConnection.getInputStream());
        }

        public long getLastModified() {
            return mUrlConnection.getLastModified();
        }

        public OutputStream getOutputStream() throws IOException {
            // Returns the in-memory buffer, not the network stream, and each call returns the same
            // buffer. Bytes written after connect() has run are never sent.
            return mFakeOutputStream;
        }

        public String getRequestProperty(String field) {
            return mUrlConnection.getRequestProperty(field);
        }

        public URL getURL() {
            return mUrlConnection.getURL();
        }

        public boolean getUseCaches() {
            return mUrlConnection.getUseCaches();
        }

        public static String guessContentTypeFromName(String url) {
            return URLConnection.guessContentTypeFromName(url);
        }

        public static String guessContentTypeFromStream(InputStream is) throws IOException {
            return URLConnection.guessContentTypeFromStream(is);
        }

        public void setAllowUserInteraction(boolean newValue) {
            mUrlConnection.setAllowUserInteraction(newValue);
        }

        public static void setContentHandlerFactory(ContentHandlerFactory contentFactory) {
            URLConnection.setContentHandlerFactory(contentFactory);
        }

        public static void setDefaultAllowUserInteraction(boolean allows) {
            URLConnection.setDefaultAllowUserInteraction(allows);
        }

        @Deprecated
        public static void setDefaultRequestProperty(String field, String value) {
            URLConnection.setDefaultRequestProperty(field, value);
        }

        public void setDefaultUseCaches(boolean newValue) {
            mUrlConnection.setDefaultUseCaches(newValue);
        }

        public void setDoInput(boolean newValue) {
            mUrlConnection.setDoInput(newValue);
        }

        public void setDoOutput(boolean newValue) {
            mUrlConnection.setDoOutput(newValue);
        }

        public static void setFileNameMap(FileNameMap map) {
            URLConnection.setFileNameMap(map);
        }

        public void setIfModifiedSince(long newValue) {
            mUrlConnection.setIfModifiedSince(newValue);
        }

        public void setRequestProperty(String field, String newValue) {
            mUrlConnection.setRequestProperty(field, newValue);
        }

        public void setUseCaches(boolean newValue) {
            mUrlConnection.setUseCaches(newValue);
        }

        public void setConnectTimeout(int timeoutMillis) {
            mUrlConnection.setConnectTimeout(timeoutMillis);
        }

        public int getConnectTimeout() {
            return mUrlConnection.getConnectTimeout();
        }

        public void setReadTimeout(int timeoutMillis) {
            mUrlConnection.setReadTimeout(timeoutMillis);
        }

        public int getReadTimeout() {
            return mUrlConnection.getReadTimeout();
        }

        public String toString() {
            return mUrlConnection.toString();
        }

        public String getContentEncoding() {
            return mUrlConnection.getContentEncoding();
        }

        public void disconnect() {
            mUrlConnection.disconnect();
        }

        public InputStream getErrorStream() {
            return mUrlConnection.getErrorStream();
        }

        public static boolean getFollowRedirects() {
            return HttpURLConnection.getFollowRedirects();
        }

        public Permission getPermission() throws IOException {
            return mUrlConnection.getPermission();
        }

        public String getRequestMethod() {
            return mUrlConnection.getRequestMethod();
        }

        public int getResponseCode() throws IOException {
            return mUrlConnection.getResponseCode();
        }

        public String getResponseMessage() throws IOException {
            return mUrlConnection.getResponseMessage();
        }

        public static void setFollowRedirects(boolean auto) {
            HttpURLConnection.setFollowRedirects(auto);
        }

        public void setRequestMethod(String method) throws ProtocolException {
            mUrlConnection.setRequestMethod(method);
        }

        public boolean usingProxy() {
            return mUrlConnection.usingProxy();
        }

        @Override
        public boolean getInstanceFollowRedirects() {
            return mUrlConnection.getInstanceFollowRedirects();
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            mUrlConnection.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public long getHeaderFieldDate(String name, long Default) {
            return mUrlConnection.getHeaderFieldDate(name, Default);
        }

        /**
         * Silences lint's warning that the long overload may be missing on older Android API
         * levels the app supports.
         */
        @SuppressLint("NewApi")
        @Override
        public void setFixedLengthStreamingMode(long contentLength) {
            mUrlConnection.setFixedLengthStreamingMode(contentLength);
        }

        /**
         * Whether the length is set through the int or the long overload, connect() sends the
         * whole buffered body at once, so any fixed length must equal the number of bytes written
         * to getOutputStream.
         */
        public void setFixedLengthStreamingMode(int contentLength) {
            mUrlConnection.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public void setChunkedStreamingMode(int chunkLength) {
            mUrlConnection.setChunkedStreamingMode(chunkLength);
        }
    }
}
