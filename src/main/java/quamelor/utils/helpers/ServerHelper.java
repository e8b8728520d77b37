/*
 * Sends backend requests over HttpURLConnection and hands each result to a ResponseCallback
 * through MainHandler. send runs the exchange on the calling thread when that thread is not the
 * main looper; otherwise it queues the exchange on one of two fixed pools. Either way
 * obtainResponse calls getResponse, which builds the URL, calls sendRequest to write headers and
 * body, and then calls readResponse to turn the HTTP code into a status number and collect the
 * body. The resulting ResponseWrapper goes to runCallback, which picks the callback method from
 * that status. Two shared profilers time requests and their sending phase, and fetchBytes reuses
 * them for plain downloads.
 */
package quamelor.utils.helpers;

import android.os.Looper;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import quamelor.App;
import quamelor.models.request.Backend;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.helpers.stream.StreamReader;
import quamelor.utils.server.ErrorResponse;
import quamelor.utils.server.Request;
import quamelor.utils.server.ResponseCallback;
import quamelor.utils.server.ResponseWrapper;

public class ServerHelper {

    private ServerHelper() {
    }

    private static final boolean DEBUG = App.get().isDebug();
    private static final String TAG = ServerHelper.class.getSimpleName();
    private static       boolean CRASHLYTICS_LOG = DEBUG;

    private static final String  COOKIES_HEADER		    = "Set-Cookie";
    /**
     * Separates multipart parts; it is sent in the Content-Type header, written before each part,
     * and written once more with two trailing hyphens to close the body.
     */
    private static final String  BOUNDARY               = "Asrf456BGe4h";
    private static final String  TWO_HYPHENS            = "--";
    private static final String  CRLF                   = "\r\n";
    /**
     * Ordinary requests share two threads, while multipart uploads get one thread of their own, so
     * uploads run one at a time and do not hold up the other pool.
     */
    private static final int     THREAD_POOL_SIZE       = 2;
    private static final int     SPECIFIC_THREAD_POOL_SIZE = 1;
    /**
     * Values are in milliseconds: 10 s to connect and 60 s for each read.
     */
    private static final int     CONNECT_TIMEOUT        = 10 * 1000;
    private static final int     READ_TIMEOUT           = 60 * 1000;

    /**
     * Numbers each getResponse call, including the retry after a 401, so log lines from one
     * exchange can be matched.
     */
    private static final AtomicInteger msLastRequestNumber = new AtomicInteger();
    /**
     * requestProfiler times a whole obtainResponse or fetchBytes, and connectProfiler only the
     * sending phase; both are keyed by request class name or "FetchUrl" and printed by
     * printReport.
     */
    private static final Profiler.Timing requestProfiler = Profiler.getNewInstance();
    private static final Profiler.Timing connectProfiler = Profiler.getNewInstance();

    /**
     * Core and maximum sizes are equal and the deque is unbounded, so the pool never grows past
     * its threads and extra tasks wait in the queue.
     */
    private static ThreadPoolExecutor msSimpleThreadPool =
            new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingDeque<>());
    private static ThreadPoolExecutor msImageThreadPool =
            new ThreadPoolExecutor(SPECIFIC_THREAD_POOL_SIZE, SPECIFIC_THREAD_POOL_SIZE, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>());

    /**
     * The response is still fetched, but no callback is notified.
     */
    public static void send(Request request) {
        send(request, null);
    }

    /**
     * Returns a Future only when called on the main thread; from any other thread the exchange has
     * already finished and its callback has been posted by the time this returns null.
     */
    public static <T> Future<?> send(Request<T> request, ResponseCallback<? extends T> callback) {
        Future<?> task = null;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            sendSync(request, callback);
        } else {
            task = sendAsync(request, callback);
        }

        return task;
    }

    /**
     * Blocks the caller for the full exchange, up to the connect and read timeouts.
     */
    @WorkerThread private static <T> void sendSync(Request<T> request,
            ResponseCallback<? extends T> callback) {
        ResponseWrapper responseWrapper = obtainResponse(request);
        runCallback(responseWrapper, callback);
    }

    @UiThread private static <T> Future<?> sendAsync(final Request<T> request,
            final ResponseCallback<? extends T> callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ResponseWrapper responseWrapper = obtainResponse(request);
                runCallback(responseWrapper, callback);
            }
        };
        // Multipart requests go to the single-thread pool and all others to the two-thread pool;
        // if an interrupt reaches the worker before obtainResponse checks it, the result is status
        // 2.
        return !request.isMultipart() ?
                msSimpleThreadPool.submit(task) :
                msImageThreadPool.submit(task);
    }

    /**
     * Carries the wrapper of a 401 reply out of getResponse, so obtainResponse can retry and, on a
     * second 401, still return that reply.
     */
    private static class UnauthorizedException extends Exception {
        ResponseWrapper wrapper;

        public UnauthorizedException(String msg) {
            super(msg);
        }
    }

    /**
     * Performs the request on the calling thread, retrying once if it is reported as unauthorized
     */
    @WorkerThread public static ResponseWrapper obtainResponse(Request request) {
        Tracer.config().depthOffset(1).print();

        // Thread.interrupted clears the flag as it reads it; an interrupted thread gets a wrapper
        // with status 2 and makes no network call.
        ResponseWrapper responseWrapper = new ResponseWrapper(request);
        if (!Thread.interrupted()) {
            requestProfiler.get(request.getClass().getName()).start();
            try {
                responseWrapper = getResponse(request);
            }
            catch (UnauthorizedException e) {
                // A 401 gets exactly one retry, which rebuilds the URL and reads the API key
                // again; if the retry is also a 401, its wrapper is returned, so callers see
                // status 3 and onFailure.
                try {
                    responseWrapper = getResponse(request);
                } catch (UnauthorizedException ex) {
                    responseWrapper = ex.wrapper;
                }
            }
            finally {
                // Stopped in finally so the timing also closes on the retry path and on a rethrown
                // exception.
                requestProfiler.get(request.getClass().getName()).stop();
            }
        } else {
            // canceled
            responseWrapper.setStatus(2);
        }

        return responseWrapper;
    }

    /**
     * Runs one HTTP exchange and maps its outcome to a wrapper status: -1 success, 0 error, 1
     * network error, 2 canceled, 3 unauthorized, which is thrown rather than returned.
     */
    private static ResponseWrapper getResponse(Request request) throws UnauthorizedException{
        final int requestNumber = msLastRequestNumber.incrementAndGet();
        long requestTime = 0;
        long totalTime = 0;
        URL urlRequest = null;
        HttpURLConnection urlConnection = null;
        String prop_string = null;

        if (DEBUG) {
            Log.d(TAG, requestNumber + " " + request.getClass().getSimpleName());
        }

        final StringBuilder dataResponse = new StringBuilder();
        // Filled by readResponse and sendRequest, and read here only for the debug log.
        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
        HashMap<String, List<String>> requestHeaders = new HashMap<String, List<String>>();

        ResponseWrapper responseWrapper = new ResponseWrapper(request);
        try {
            String url = Backend.url(request.getUrl());
            String apiKey = App.get().getUserApiKey();
            // Example: query ?id=5 with key k gives ...?id=5&api_key=k, no query gives
            // ...?api_key=k, and with no key the query is appended unchanged.
            if (!TextUtils.isEmpty(apiKey)) {
                if (request.hasQuery())
                    url += request.getQuery() + "&api_key=" + apiKey;
                else
                    url += "?api_key=" + apiKey;
            } else if (request.hasQuery()) {
                url += request.getQuery();
            }

            // Going through URI makes a malformed URL throw URISyntaxException, which is not an
            // IOException and so lands in the Throwable branch as status 0.
            URI requestURI = new URI(url);
            urlRequest = requestURI.toURL();
            urlConnection = (HttpURLConnection) urlRequest.openConnection();

            // requestTime covers sendRequest (headers, upload and connect); totalTime also
            // includes reading the whole response body.
            long start = System.currentTimeMillis();
            try {
                connectProfiler.get(request.getClass().getName()).start();
                sendRequest(request, requestHeaders, urlConnection);
            } finally {
                connectProfiler.get(request.getClass().getName()).stop();
            }
            requestTime = System.currentTimeMillis() - start;

            responseWrapper.setStatus(readResponse(dataResponse, responseHeaders, urlConnection));
            totalTime = System.currentTimeMillis() - start;

            if (DEBUG) {
                // Repeats readResponse's mapping of the two authentication-challenge messages to
                // 401, so the log shows the same code.
                int responseCode = 0;
                try {
                    responseCode = urlConnection.getResponseCode();
                } catch (IOException e) {
                    if (e.getMessage() != null &&
                            (e.getMessage().contains("No authentication challenges found") ||
                                    e.getMessage().contains("Received authentication challenge is null"))) {
                        responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    }
                }
                String method = urlConnection.getRequestMethod();

                if (request.hasBody()) {
                    prop_string = request.getPropertyString();
                }
                String curl = Dumper.TextHelper.curl(urlRequest, method, requestHeaders, prop_string);

                String toLog = requestNumber + "/\n " + curl +
                        "\n url: " + urlRequest +
                        "\n request duration: " + requestTime +
                        "\n total duration: " + totalTime +
                        "\n method: " + method +
                        "\n content type: " + urlConnection.getRequestProperty("Content-Type") +
                        "\n headers: " + requestHeaders +
                        "\n body: " + prop_string +
                        "\n response code: " + responseCode +
                        "\n response content type: " + urlConnection.getContentType() +
                        "\n response headers: " + responseHeaders +
                        "\n response: " + dataResponse;
                if ((request.getStackTrace() != null)) {
                    toLog += "\n" + request.getStackTrace();
                }
                Log.d(TAG, toLog);
            }

            String response = dataResponse.toString();
            // success
            if (responseWrapper.getStatus() == -1) {
                // Success bodies are parsed into the request's declared response type; a parse
                // exception here falls to the Throwable branch and becomes status 0.
                Object responseObj = Json.fromJson(response, request.getResponseType());
                return responseWrapper.setResponse(response, responseObj);
            } else {
                ErrorResponse errorObj = null;
                // An error body that does not parse as an ErrorResponse only logs a warning; the
                // wrapper still gets the raw text with a null error object.
                try {
                    errorObj = Json.fromJson(response, ErrorResponse.class);
                } catch (Exception e) {
                    Log.w(TAG, requestNumber + " exception", e);
                }

                if (CRASHLYTICS_LOG) {
                }

                // unauthorized
                if (responseWrapper.getStatus() == 3) {
                    // The wrapper is attached to the exception, so the caller keeps the reply even
                    // though this method returns nothing.
                    UnauthorizedException unauthorized = new UnauthorizedException("Check authorization!");
                    unauthorized.wrapper = responseWrapper.setResponse(response, errorObj);
                    throw unauthorized;
                }

                return responseWrapper.setResponse(response, errorObj);
            }
        } catch (SocketTimeoutException e) {
            Log.w(TAG, requestNumber + " timeout", e);
            // network error
            responseWrapper.setStatus(1);
        } catch (InterruptedIOException e) {
            Log.w(TAG, requestNumber + " interrupted", e);
            // canceled
            responseWrapper.setStatus(2);
        } catch (ConnectException | UnknownHostException e) {
            Log.w(TAG, requestNumber + " no connection", e);
            // network error
            responseWrapper.setStatus(1);
        } catch (IOException e) {
            Log.w(TAG, requestNumber + " I/O", e);
            CrashlyticsHelper.e(e);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Throwable e) {
            Log.w(TAG, requestNumber + " exception", e);
            CrashlyticsHelper.e(e);
            // error
            responseWrapper.setStatus(0);
        } finally {
            // readResponse also disconnects; disconnecting here covers the paths where sending or
            // reading throws first.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseWrapper;
    }

    /**
     * Configures the connection, writes a body if there is one, then connects; requestHeaders ends
     * as a snapshot of the request properties for logging.
     */
    private static void sendRequest(Request<?> request, Map<String, List<String>> requestHeaders,
            HttpURLConnection urlConnection) throws IOException {
        urlConnection.setRequestMethod(request.getMethod());
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);

        // Multipart requests skip this step because their Content-Type must carry the boundary,
        // which is set below.
        if (!request.isMultipart()) {
            urlConnection.setRequestProperty("Content-Type", request.getContentType());
        }

        requestHeaders.clear();
        requestHeaders.putAll(urlConnection.getRequestProperties());

        if (request.hasBody() || request.isMultipart()) {
            urlConnection.setDoOutput(true);

            if (request.isMultipart()) {
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
				urlConnection.setRequestProperty("Content-Type",
						"multipart/form-data;BOUNDARY=" + BOUNDARY);
            }

            // Re-snapshotted after the multipart headers and before getOutputStream, since
            // getRequestProperties throws once connected and getOutputStream connects.
            requestHeaders.clear();
            requestHeaders.putAll(urlConnection.getRequestProperties());

            DataOutputStream request_stream;
            request_stream = new DataOutputStream(urlConnection.getOutputStream());
            try {

            if (request.isMultipart()) {
                // The body is a boundary line, then the file part's headers (name and filename in
                // UTF-8), a blank line and the raw bytes, then one part per property entry, then
                // the closing boundary.
                request_stream.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
                request_stream
                        .write(("Content-Disposition: form-data; name=\"" + request.getMultipartName() +
                                "\";filename=\"" + request.getMultipartFileName() +
                                "\"" + CRLF).getBytes("UTF-8"));
                request_stream
                        .writeBytes("Content-Type: " + request.getMultipartContentType() + CRLF);
                request_stream.writeBytes(CRLF);

                request_stream.write(request.getMultipartData());
                request_stream.writeBytes(CRLF);

                if (request.getPropertySet() != null) {
                    for (Map.Entry<String, ?> pair : request.getPropertySet()) {
                        request_stream.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
                        request_stream
                                .write(("Content-Disposition: form-data; name=\"" + pair.getKey() +
                                        "\"" + CRLF).getBytes("UTF-8"));
                        request_stream.writeBytes(CRLF);
                        // Property values are written through toString with the platform default
                        // charset.
                        request_stream.write((pair.getValue().toString()).getBytes());
                        request_stream.writeBytes(CRLF);
                    }
                }

				request_stream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
                request_stream.flush();
                request_stream.close();
            }

            // This branch excludes multipart, so only one of the two writes runs, and each closes
            // the stream itself.
            if (request.hasBody() && !request.isMultipart()) {
                String body = request.getPropertyString();
                request_stream.write(body.getBytes());
                request_stream.flush();
                request_stream.close();
            }
            } catch (IOException e) {
                // The stream is closed before rethrowing; any error from close is dropped, so the
                // original exception propagates.
                try {
                    request_stream.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        }

        // For requests with no body this opens the connection; after a body was written the
        // connection is already open and this call is ignored.
        urlConnection.connect();
    }

    /**
     * @param dataResponse response data
     * @param responseHeaders response header
     * @param conn connection
     * @return response status
     * @throws IOException
     */
    private static int readResponse(final StringBuilder dataResponse,
            HashMap<String, List<String>> responseHeaders, HttpURLConnection conn)
            throws IOException, UnauthorizedException {
        // Some HttpURLConnection implementations throw instead of returning 401 when the reply has
        // no authentication challenge; those two messages are treated as 401, and any other
        // failure propagates.
        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            if (e.getMessage() != null &&
                    (e.getMessage().contains("No authentication challenges found") ||
                            e.getMessage().contains("Received authentication challenge is null"))) {
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
            } else {
                throw e;
            }
        }

        InputStream in;
        // success
        int status = -1;
        // Codes 400 and up read the error stream, with 401 giving status 3 and the rest 0; any
        // code below 400 gives -1 and reads the normal stream.
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            // error
            status = 0;
            in = conn.getErrorStream();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // unauthorized
                status = 3;
            }
        } else {
            status = -1;
            in = conn.getInputStream();
        }

        Map<String, List<String>> headerMap = conn.getHeaderFields();
        // Cleared first so a reused map holds only this reply's headers.
        responseHeaders.clear();
        if (headerMap != null) {
            responseHeaders.putAll(headerMap);

            List<String> setCookieList = headerMap.get(COOKIES_HEADER);
        }

        if (in != null) {
            Reader rd;
            // Gzip is unwrapped here by Content-Encoding; any other encoding is read as is with
            // the default charset.
            if ("gzip".equals(conn.getContentEncoding())) {
                rd = new InputStreamReader(new GZIPInputStream(in));
            } else {
                rd = new InputStreamReader(in);
            }
            BufferedReader reader = new BufferedReader(rd);
            String line;

            try {
                // readLine drops line terminators, so each line is re-joined with \n; a body of
                // a\r\nb becomes a\nb\n.
                while ((line = reader.readLine()) != null) {
                    dataResponse.append(line).append("\n");
                }
            } finally {
                reader.close();
            }
        }
        conn.disconnect();
        return status;
    }

    /**
     * callback invoke
     *
     * @param wrapper ResponseWrapper received. response can be null, so is status not success
     * @param callback callback need to be trigger
     */
    private static void runCallback(final ResponseWrapper wrapper,
            final ResponseCallback callback) {
        // Posts through MainHandler even when sendSync ran on a worker thread, so callbacks run on
        // that handler's thread rather than the caller's.
        new MainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        callback.setResponseWrapper(wrapper);
                        // Status -1 calls onSuccess, 1 onNetworkError and 2 onCancel, while any
                        // other value, including 0 and 3, calls onFailure; onFinished follows each
                        // of them.
                        if (wrapper.getStatus() == -1) {
                            callback.onSuccess(wrapper.getResponse());
                        } else if (wrapper.getStatus() == 1) {
                            callback.onNetworkError();
                        } else if (wrapper.getStatus() == 2) {
                            callback.onCancel();
                        } else {
                            callback.onFailure(wrapper.getErrorResponse());
                        }
                        callback.onFinished();
                    }
                } catch (Exception e) {
                    // Exceptions thrown by callback code are logged and reported here, so they do
                    // not escape into the handler's looper.
                    Log.e(TAG, "request callback error", e);
                    CrashlyticsHelper.e(e);
                }
            }
        });
    }

    /**
     *
     * @param url source url
     * @return data if success or null
     */
    public static byte[] fetchBytes(String url){
        // Same download, with no callback passed to the stream reader.
        return fetchBytes(url, null);
    }

    /**
     * fetch bytes from url
     *
     * @param url source url
     * @return data if success or null
     */
    public static byte[] fetchBytes(String url, Callback<Integer> callback) {
        Tracer.print("url = " + url);
        HttpURLConnection connection = null;
        InputStream input = null;
        // Both profilers start under the shared key FetchUrl; connect timing ends after connect(),
        // and total timing ends once the bytes are read or the attempt fails.
        requestProfiler.get("FetchUrl").start();
        connectProfiler.get("FetchUrl").start();
        try {
            URL myFileUrl = new URL(url);
            connection = (HttpURLConnection) myFileUrl.openConnection();
            // Uses short 2.5 s timeouts, unlike the 10 s and 60 s used for backend requests.
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.connect();
        } catch (Throwable e) {
            // A failed connect is only logged; the second block then catches the follow-on failure
            // and returns null.
            Tracer.print("url = " + url);
            Tracer.e(e);
        } finally {
            connectProfiler.get("FetchUrl").stop();
        }
        try {
            input = connection.getInputStream();
            // Any failure while reading also yields null, so callers cannot tell a timeout from a
            // bad URL.
            return StreamReader.streamToBytes(input, callback);
        } catch (Throwable e) {
            Tracer.print("url = " + url);
            Tracer.e(e);
            return null;
        } finally {
            requestProfiler.get("FetchUrl").stop();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Prints both profilers' accumulated reports through Tracer.
     */
    public static void printReport(){
        Tracer.print("connect report\n" + connectProfiler.getFullReport());
        Tracer.print("request report\n" + requestProfiler.getFullReport());
    }
}
