/*
 * Wraps the app's server calls for feeds, chat, notifications, search, uploads, sign-in and
 * account settings as synchronous methods that return a result object, id or flag. Because they
 * block, they must run off the main thread. Requests go three ways: through Retrofit interfaces on
 * the client that createRetrofit builds, through HttpUtil posts whose JSON is parsed with
 * JacksonFactory, or through request objects passed to ServerHelper.obtainResponse. The list
 * loaders share one shape: choose a first-page or paged call by offset, execute it, record success
 * or network status in a BaseResponse, and put an empty tuple in its place when nothing usable
 * arrived. Errors are toasted only when asked, through showErrorIfUnsuccess and showNetworkError.
 * The user's API key and current user are read from App and written back to it.
 */
package quamelor.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit2.Call;
import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.api.requests.BandRequests;
import quamelor.api.requests.ChatRequests;
import quamelor.api.requests.CountryCodesRequests;
import quamelor.api.requests.PostRequests;
import quamelor.api.requests.PostsRequests;
import quamelor.api.requests.SearchRequests;
import quamelor.api.requests.UserRequests;
import quamelor.models.ChatMessage;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.BaseServerResponse;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.ChangedPostsById;
import quamelor.models.apimodels.ChatMessageViewedResponse;
import quamelor.models.apimodels.ChatMessagesTuple;
import quamelor.models.apimodels.ChatRoom;
import quamelor.models.apimodels.CommentsTuple;
import quamelor.models.apimodels.CountryCode;
import quamelor.models.apimodels.CurrentCountryCode;
import quamelor.models.apimodels.DetailPostImageContainer;
import quamelor.models.apimodels.Dialog;
import quamelor.models.apimodels.DialogsTuple;
import quamelor.models.apimodels.Notification;
import quamelor.models.apimodels.NotificationsSettings;
import quamelor.models.apimodels.NotificationsTuple;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.PostComment;
import quamelor.models.apimodels.RegisterPhoneServerResponse;
import quamelor.models.apimodels.RequestForAccountDeleting;
import quamelor.models.apimodels.RequestForChangedPostsById;
import quamelor.models.apimodels.RequestForPushTokenSending;
import quamelor.models.apimodels.Room;
import quamelor.models.apimodels.RoomTuple;
import quamelor.models.apimodels.SearchResultItem;
import quamelor.models.apimodels.ServerError;
import quamelor.models.apimodels.SignedServerUser;
import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;
import quamelor.models.apimodels.UsersTuple;
import quamelor.models.apimodels.UsersTupleItem;
import quamelor.models.apimodels.foursquare.FoursquareVenuesSearchResultContainer;
import quamelor.models.apimodels.foursquare.FoursquareVenuesSearchResultItem;
import quamelor.models.request.Backend;
import quamelor.models.request.feed.FilterMode;
import quamelor.models.request.feed.MemberRequestFeedRequest;
import quamelor.models.request.feed.MembersFeedRequest;
import quamelor.models.request.feed.ProfilePhotoFeedRequest;
import quamelor.models.request.feed.UploadFile;
import quamelor.models.request.posts.NewPostRequest;
import quamelor.models.request.register.GetCurrentCountryCode;
import quamelor.models.request.search.SearchUsersForInviteRequest;
import quamelor.utils.HttpUtil;
import quamelor.utils.Utils;
import quamelor.utils.bitmap.BitmapHelper;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.server.ResponseWrapper;
import quamelor.views.AppAutoCompleteTextView;

/**
 * Each instance holds one Retrofit for the main backend path. Its logging is fixed from App's
 * debug mode when the instance is built. The static variants serve callers without an instance and
 * take their context and logging flag as arguments.
 */
public class AppNetworkManager {

    /**
     * Built once in the constructor and reused by every Retrofit-based method here. The only
     * exception is getCountryCodeList, which builds its own because it targets another host.
     */
    private Retrofit retrofit;
    /**
     * Read from App.isDebugMode() once, at construction, so a later change of debug mode does not
     * reach this instance. It switches on the Stetho network interceptor and full body logging,
     * and it is passed on as the verbose flag to HttpUtil.
     */
    private boolean isLog;

    /**
     * Supplies App.get() as the Context for toasts, preference writes and HttpUtil calls, so none
     * of them needs a context from the caller.
     */
    private static Context getContext() {
        return App.get();
    }

    /**
     * isLog must be assigned before createRetrofit runs, because the one-argument overload reads
     * it to decide whether to log. All Retrofit interfaces resolve their relative paths against
     * this base, while the HttpUtil methods below spell out their full addresses themselves.
     */
    public AppNetworkManager() {
        isLog = App.get().isDebugMode();
        retrofit = createRetrofit("https://api-v1.backend.example/black/");
    }

    /**
     * Instance shortcut that applies this manager's isLog flag to the static builder.
     */
    private Retrofit createRetrofit(String baseUrl) {
        return createRetrofit(baseUrl, isLog);
    }

    /**
     * Builds a new OkHttp client and Retrofit on every call. A client made by a fresh
     * OkHttpClient.Builder gets its own connection pool, so results from separate calls share no
     * connections. The optional Stetho interceptor is a network interceptor and sees each wire
     * request. The anonymous interceptor below is an application interceptor and runs once per
     * call, before redirects or retries.
     */
    public static Retrofit createRetrofit(String baseUrl, final boolean isLog) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        if (isLog) {
            clientBuilder.addNetworkInterceptor(new StethoInterceptor());
        }
        // Because the application interceptor runs first, the Stetho interceptor, when present,
        // sees the request after its URL has been rewritten. Connect and read timeouts both come
        // from Constants.ServerSettings and are applied as milliseconds.
        OkHttpClient okHttpClient = clientBuilder
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        // the backend setting is read per request, so a changed setting reaches this client too
                        originalRequest = originalRequest.newBuilder().url(Backend.url(originalRequest.url().toString())).build();
                        // chain.proceed sends the rewritten request, so later interceptors, the
                        // server and the debug logs all see the rewritten URL rather than the one
                        // Retrofit built.
                        Response response = chain.proceed(originalRequest);
                        if (isLog) {
                            // ResponseBody.string() reads the entire body into memory and closes
                            // the stream. With logging on, every response, however large, is
                            // therefore fully buffered here before the caller gets it.
                            String bodyString = response.body().string();
                            String requestStr = String.format("Sending request %s with headers %s ", originalRequest.url(), originalRequest.headers());
                            String responseStr = String.format("Got response HTTP %s %s \n\n with body %s \n\n with headers %s ",
                                    response.code(), response.message(), bodyString, response.headers());

                            Tracer.print("requestStr = " + requestStr);
                            Log.i("quamelorHTTPDebug", "request = " + requestStr);
                            Log.i("quamelorHTTPDebug", "responseStr = " + responseStr);
                            // the body was consumed for logging, so it is rebuilt for the caller
                            response = response.newBuilder()
                                    .body(ResponseBody.create(response.body().contentType(), bodyString))
                                    .build();
                        }
                        // Outside debug mode the response passes through untouched, with its body
                        // still unread for Retrofit's converter.
                        return response;
                    }
                })
                .connectTimeout(Constants.ServerSettings.CONNECTION_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(Constants.ServerSettings.CONNECTION_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
        Tracer.print("baseUrl = " + baseUrl);
        // Retrofit answers are decoded with Gson. The HttpUtil-based methods further down parse
        // their JSON with JacksonFactory instead, so a model class may be read by either library
        // depending on which method fetched it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        return retrofit;
    }

    public boolean sendSMSInvitation(String phone){
        return true;
    }

    /**
     * Fetches the dial-code list from a separate host with its own Retrofit. After a 2xx answer it
     * appends one extra entry (+357, CY) to the list. The method never returns null: any failure
     * yields an empty list. Failures are logged under quamelorError and never toasted, since false
     * is passed for isShowError.
     */
    public List<CountryCode> getCountryCodeList() {
        Retrofit retrofit = createRetrofit("https://gist.githubusercontent.com");
        CountryCodesRequests service = retrofit.create(CountryCodesRequests.class);
        Call<List<CountryCode>> request = service.getCountryCodes();
        List<CountryCode> list = null;
        try {
            retrofit2.Response<List<CountryCode>> response = request.execute();
            // With isShowError false, a non-2xx answer stays silent and only leaves list null,
            // which the check further down turns into an empty list.
            if (!showErrorIfUnsuccess(response, false)) {
                list = response.body();
                CountryCode cyprus = new CountryCode();
                cyprus.setDialCode("+357");
                cyprus.setCode("CY");
                // If the body was null, this add throws. The catch logs the exception and list
                // stays null, so the caller still receives an empty list rather than an exception.
                list.add(cyprus);
            }
        } catch (Exception e) {
            Log.e("quamelorError", "AppNetworkManager getCountryCodeList", e);
        }
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Three call shapes. With isFreshList the refresh endpoint gets offsetToLoad and count.
     * Otherwise offset 0 selects the overload without an offset, and any other offset sends both
     * values. For example, (0, 20) asks with count alone and (1234, 20) sends 1234 and 20. The
     * returned data is always a Tuples, never null.
     */
    public BaseResponse getFeedList(long offsetToLoad, int count, boolean isShowError, final boolean isFreshList) {
        PostsRequests service = retrofit.create(PostsRequests.class);
        Call<Tuples> request;
        if (isFreshList) {
            request = service.refreshFeedList(App.get().getUserApiKey(), offsetToLoad, count);
        } else {
            if (offsetToLoad == 0) {
                request = service.feedList(App.get().getUserApiKey(), count);
            } else {
                request = service.feedList(App.get().getUserApiKey(), offsetToLoad, count);
            }
        }
        Tuples tuples = null;
        // BaseResponse starts unsuccessful. Only a 2xx answer sets success, and only a thrown
        // exception is passed to setInetStatus. Callers can therefore tell a server refusal
        // (neither set) from a failed connection (status recorded).
        BaseResponse baseResponse = new BaseResponse();
        try {
            retrofit2.Response<Tuples> response = request.execute();
            if (!showErrorIfUnsuccess(response, isShowError)) {
                tuples = response.body();
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            if (isShowError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        // A 2xx answer with an empty body still leaves tuples null here. The substitute
        // Tuples(true) then goes out together with success true.
        if (tuples == null) {
            tuples = new Tuples(true);
        }
        baseResponse.setData(tuples);

        return baseResponse;
    }

    /**
     * Same flow as getFeedList, but the offset is a String and the non-fresh path always asks the
     * first page. offsetToLoad is sent only when isFreshList is true.
     */
    public BaseResponse getRecommendations(String offsetToLoad, int count, boolean isShowError, final boolean isFreshList) {
        PostsRequests service = retrofit.create(PostsRequests.class);
        Call<Tuples> request;
        if (isFreshList) {
            request = service.refreshRecommendations(App.get().getUserApiKey(), offsetToLoad, count);
        } else {
            request = service.recommendations(App.get().getUserApiKey(), count);
        }
        Tuples tuples = null;
        BaseResponse baseResponse = new BaseResponse();
        try {
            retrofit2.Response<Tuples> response = request.execute();
            if (!showErrorIfUnsuccess(response, isShowError)) {
                tuples = response.body();
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            if (isShowError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (tuples == null) {
            tuples = new Tuples(true);
        }
        baseResponse.setData(tuples);

        return baseResponse;
    }

    /**
     * idForFreshList is sent only together with a nonzero offset. At offset 0 only count goes out,
     * so the fresh-list id has no effect on the first page. The result is a single Tuple, and an
     * empty Tuple stands in when nothing usable came back.
     */
    public BaseResponse getRecommendationsPosts(long offsetToLoad, int count, boolean isShowError, final long idForFreshList) {
        PostsRequests service = retrofit.create(PostsRequests.class);
        Call<Tuple> request;
        if (offsetToLoad == 0) {
            request = service.recommendationsPosts(App.get().getUserApiKey(), count);
        } else {
            request = service.recommendationsPosts(App.get().getUserApiKey(), count, offsetToLoad, idForFreshList);
        }
        Tuple tuple = null;
        BaseResponse baseResponse = new BaseResponse();
        try {
            retrofit2.Response<Tuple> response = request.execute();
            if (!showErrorIfUnsuccess(response, isShowError)) {
                tuple = response.body();
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            if (isShowError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (tuple == null) {
            tuple = new Tuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    /**
     * Loads one page of a room's messages with the usual offset-0 rule. It reverses them in place
     * and fills in the author of any shared post that arrived without one. Each such author costs
     * an extra blocking request, so this method can take several round trips before it returns.
     */
    public BaseResponse getChatMessages(long offsetToLoad, int count, boolean isShowError, String roomId) {
        ChatRequests service = retrofit.create(ChatRequests.class);
        Call<ChatMessagesTuple> request;
        if (offsetToLoad == 0) {
            request = service.chatMessages(App.get().getUserApiKey(), count, roomId);
        } else {
            request = service.chatMessages(App.get().getUserApiKey(), offsetToLoad, count, roomId);
        }
        ChatMessagesTuple tuple = null;
        BaseResponse baseResponse = new BaseResponse();
        try {
            retrofit2.Response<ChatMessagesTuple> response = request.execute();
            if (!showErrorIfUnsuccess(response, isShowError)) {
                tuple = response.body();
                List<ChatMessage> list = tuple.getMessages();
                // Collections.reverse works in place, so the list inside the returned tuple is the
                // reversed one. For example, messages received as m3, m2, m1 reach the caller as
                // m1, m2, m3.
                Collections.reverse(list);
                for (ChatMessage msg : list) {
                    if (msg != null) {
                        final Post post = msg.getPost();
                        if (post != null) {
                            BaseServerUser user = post.getUser();
                            if (user == null) {
                                // The author comes from a one-item MOMENTS profile-photo feed for
                                // the post's userId, requested from offset "0". Only the user
                                // embedded in that feed is used here. N posts without users mean N
                                // such requests, one after another.
                                final BaseResponse momentResponse = ServerHelper.obtainResponse(new ProfilePhotoFeedRequest("0", 1, post.getUserId(), null, FilterMode.MOMENTS)).getBaseResponse();
                                // updateUser is called on the fetched tuple before its user is
                                // read. Any exception from the cast or from updateUser is
                                // swallowed here, so the lookup below still runs.
                                try {
                                    Tuple tuple1 = (Tuple) momentResponse.getData();
                                    tuple1.updateUser();
                                } catch (Exception e) {}
                                // momentTuple is null when the side request produced no data. In
                                // that case the post keeps its null user and the loop moves on.
                                Tuple momentTuple = (Tuple) momentResponse.getData();
                                if (momentTuple != null) {
                                    post.setUser(momentTuple.getUser());
                                }

                            }
                        }
                    }
                }
                // Success is set only after every author lookup has finished. An exception in one
                // lookup therefore leaves success false, yet the fetched tuple, already assigned,
                // is still returned as the data.
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            if (isShowError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (tuple == null) {
            tuple = new ChatMessagesTuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    public boolean sendChatMessage(String dialogId, String message, String imageUrl) {
        return true;
    }

    /**
     * isFriends chooses between the following-activity endpoints and the user's own notifications.
     * Within each, isFreshList selects the refresh call with count and offset, offset 0 sends
     * count alone, and any other offset sends both. In these calls count comes before the offset.
     */
    public BaseResponse getNotifications(long offsetToLoad, int count, boolean isShowError, final boolean isFreshList, final boolean isFriends) {
        UserRequests service = retrofit.create(UserRequests.class);
        Call<NotificationsTuple> request = null;
        if (isFriends) {
            if (isFreshList) {
                request = service.refreshNotificationsForFollowing(App.get().getUserApiKey(), count, offsetToLoad);
            } else {
                if (offsetToLoad == 0) {
                    request = service.notificationsForFollowing(App.get().getUserApiKey(), count);
                } else {
                    request = service.notificationsForFollowing(App.get().getUserApiKey(), count, offsetToLoad);
                }
            }
        } else {
            if (isFreshList) {
                request = service.refreshNotifications(App.get().getUserApiKey(), count, offsetToLoad);
            } else {
                if (offsetToLoad == 0) {
                    request = service.notifications(App.get().getUserApiKey(), count);
                } else {
                    request = service.notifications(App.get().getUserApiKey(), count, offsetToLoad);
                }
            }

        }
        NotificationsTuple tuple = null;
        BaseResponse baseResponse = new BaseResponse();
        if (request != null) {
            try {
                retrofit2.Response<NotificationsTuple> response = request.execute();
                if (!showErrorIfUnsuccess(response, isShowError)) {
                    tuple = response.body();
                    if (tuple != null) {
                        List<Notification> list;
                        // The list to patch follows the same isFriends choice: the user action
                        // groups for following activity, and the user notifications otherwise.
                        if (isFriends) {
                            list = tuple.getUserActionGroups();
                        } else {
                            list = tuple.getUserNotifications();
                        }
                        if (list != null) {
                            for (Notification n: list) {
                                if (n != null) {
                                    if (n.getPost() != null) {
                                        if (n.getPost().getUser() == null) {
                                            String userId = n.getPost().getUserId();
                                            // A post whose userId is empty is left without a user
                                            // and triggers no lookup. Any other userless post
                                            // costs one blocking MOMENTS request, as in
                                            // getChatMessages, and receives the user found there
                                            // if there is one.
                                            if (!TextUtils.isEmpty(userId)) {
                                                final ResponseWrapper momentResponse = ServerHelper.obtainResponse(new ProfilePhotoFeedRequest("0", 1, userId, null, FilterMode.MOMENTS));
                                                try {
                                                    Tuple tuple1 = (Tuple) momentResponse.getResponse();
                                                    tuple1.updateUser();
                                                } catch (Exception e) {}
                                                Tuple momentTuple = (Tuple) momentResponse.getResponse();
                                                if (momentTuple != null) {
                                                    BaseServerUser user = momentTuple.getUser();
                                                    n.getPost().setUser(user);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Success is set for any 2xx answer, even when the body or its list was null.
                    // A null body is then paired with the empty NotificationsTuple built below.
                    baseResponse.setSuccess(true);
                }
            } catch (Exception e) {
                if (isShowError) {
                    showNetworkError(e);
                }
                baseResponse.setInetStatus(e);
                Tracer.e(e);
            }
        }
        if (tuple == null) {
            tuple = new NotificationsTuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    /**
     * Pages posts for one hashtag with the usual offset-0 rule. hashTag is handed to
     * SearchRequests unchanged, and an empty Tuple stands in on failure.
     */
    public BaseResponse getPostsForHashTag(long offsetToLoad, int count, boolean isShowError, String hashTag) {
        SearchRequests service = retrofit.create(SearchRequests.class);
        Call<Tuple> request;
        if (offsetToLoad == 0) {
            request = service.postsForHashTag(App.get().getUserApiKey(), count, hashTag);
        } else {
            request = service.postsForHashTag(App.get().getUserApiKey(), offsetToLoad, count, hashTag);
        }
        Tuple tuple = null;
        BaseResponse baseResponse = new BaseResponse();
        try {
            retrofit2.Response<Tuple> response = request.execute();
            if (!showErrorIfUnsuccess(response, isShowError)) {
                tuple = response.body();
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            if (isShowError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (tuple == null) {
            tuple = new Tuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    public Pair<ArrayList<SearchResultItem>, BaseResponse> promptsSearch(String query, AppAutoCompleteTextView commentET, AppNetworkManager appNetworkManager) {
        Pair pair;
        if (commentET == null) {
            pair = new Pair(new ArrayList(), new BaseResponse());
        } else {
            String queryToSend = null;
            boolean isHashTag = true;

            if (!TextUtils.isEmpty(query)) {
                // getSelectionStart returns -1 when the field has no cursor. That value passes the
                // check below and is clamped to index 0.
                int cursor = commentET.getSelectionStart();
                // When the cursor lies beyond the given query, for example because the field holds
                // more text than query, nothing is searched and queryToSend stays null.
                if (cursor <= query.length()) {
                    int searchIndex = cursor - 1;
                    if (searchIndex < 0) {
                        searchIndex = 0;
                    }
                    // For any cursor of at least 1, searchIndex + 1 equals the cursor, so this is
                    // the text before it. A cursor at 0 or -1 still takes the first character.
                    String queryToSearch = query.substring(0, searchIndex + 1);

                    // Only text after the last space counts as the current word. For example, "go
                    // #rock @bo" with the cursor at its end leaves "@bo".
                    int startSearchIndex = queryToSearch.lastIndexOf(" ");
                    if (startSearchIndex != -1) {
                        queryToSearch = queryToSearch.substring(startSearchIndex + 1, queryToSearch.length());
                    }

                    // A one-character word such as "#" alone is not searched, while "#a" is. The
                    // length is counted including the marker.
                    if (queryToSearch.length() > 1) {
                        // # wins over @ when both occur. For "@bob#x" the part after the last #,
                        // "x", is searched as a hashtag.
                        int indexSymbol = queryToSearch.lastIndexOf("#");
                        if (indexSymbol == -1) {
                            indexSymbol = queryToSearch.lastIndexOf("@");
                            // isHashTag turns false whenever the word holds no #, even when it
                            // holds no @ either. That case sends nothing, because indexSymbol
                            // stays -1.
                            isHashTag = false;
                        }
                        if (indexSymbol != -1) {
                            queryToSend = queryToSearch.substring(indexSymbol + 1);
                            // A trailing marker, as in "ab#", leaves nothing after it and is
                            // treated as no query, so no request is made.
                            if (queryToSend.length() == 0) {
                                queryToSend = null;
                            }
                        }
                    }
                }
            }

            BaseResponse baseResponse = new BaseResponse();
            ArrayList<SearchResultItem> list;
            if (!TextUtils.isEmpty(queryToSend)) {
                // The search runs through the manager passed in, not through this instance, so its
                // Retrofit and log flag are the ones used.
                Pair<ArrayList<SearchResultItem>, BaseResponse> pair1 = appNetworkManager.searchOfTagsAndUsers(queryToSend);
                list = pair1.first;
                baseResponse = pair1.second;

                //select only specified data
                List<SearchResultItem> listToDelete = new ArrayList<>();
                for (SearchResultItem item : list) {
                    if (item != null) {
                        // Hashtag mode drops peer items and mention mode drops non-peer items.
                        // Null entries are never dropped and stay in the list.
                        if ((isHashTag && item.isPeer()) || (!isHashTag && !item.isPeer())) {
                            listToDelete.add(item);
                        }
                    }
                }
                // The items are collected first and removed afterwards, because removing inside
                // the for-each loop would throw ConcurrentModificationException.
                list.removeAll(listToDelete);
            } else {
                list = new ArrayList<>();
            }

            pair = new Pair(list, baseResponse);
        }

        return pair;
    }

    /**
     * Unlike the list loaders, a non-2xx answer is always toasted here, while a thrown exception
     * is only recorded and traced. The returned list is never null, and it is the same object
     * stored as the BaseResponse data.
     */
    public Pair<ArrayList<SearchResultItem>, BaseResponse> searchOfTagsAndUsers(String query) {
        BaseResponse baseResponse = new BaseResponse();

        SearchRequests service = retrofit.create(SearchRequests.class);
        Call<ArrayList<SearchResultItem>> request = service.searchOfTagsAndUsers(App.get().getUserApiKey(), query);
        ArrayList<SearchResultItem> result = null;
        try {
            retrofit2.Response<ArrayList<SearchResultItem>> response = request.execute();
            if (!showErrorIfUnsuccess(response, true)) {
                result = response.body();
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (result == null) {
            result = new ArrayList<>();
        }
        baseResponse.setData(result);

        return new Pair(result, baseResponse);
    }

    /**
     * Searches a fixed radius and limit around the given point; a null query counts as empty. The
     * first element of the Pair is null on failure.
     */
    public Pair<ArrayList<FoursquareVenuesSearchResultItem>, BaseResponse> searchOfLocations(CharSequence query, double lat, double lon) {
        // This initial empty BaseResponse is replaced by whatever HttpUtil.post returns, and that
        // object is the one the Pair carries back.
        BaseResponse response = new BaseResponse();
        ArrayList<FoursquareVenuesSearchResultItem> result = null;
        try {
            // Coordinates are formatted to five decimals, and any comma is replaced by a dot.
            // String.format uses the default locale, which in some locales writes 12,34567 instead
            // of 12.34567. The query is URL-encoded as UTF-8, with null sent as an empty value.
            String url = "https://api.foursquare.com/v2/venues/search?v=20160411&client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&ll="
                    + String.format("%.5f", lat).replace(",", ".") + "," + String.format("%.5f", lon).replace(",", ".")
                    + "&radius=30000&limit=30&query=" + URLEncoder.encode(query == null ? "" : query.toString(), "UTF-8");

            // Sent as a POST with no form fields, so every search input travels in the URL.
            response = HttpUtil.post(url, null, isLog, getContext());
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();

                // The body is parsed with Jackson into FoursquareVenuesSearchResultContainer.
                // result stays null when the container or its response part is missing.
                FoursquareVenuesSearchResultContainer parsingResult =
                        new JacksonFactory().createJsonParser(post).parse(FoursquareVenuesSearchResultContainer.class);

                if (parsingResult != null && parsingResult.getResponse() != null) {
                    result = parsingResult.getResponse().getVenues();
                }
            }
            // The error toast fires for any null result, including a parsed answer without a venue
            // list. A thrown exception skips the toast and only records the network status.
            if (result == null) {
                AlertHelper.toast(R.string.has_error_occurred);
            }
        } catch (Exception e) {
            response.setInetStatus(e);
            Tracer.e(e);
        }

        return new Pair(result, response);
    }

    /**
     * Overload resolution chooses by static type: a String argument picks this version, and any
     * other CharSequence picks the Pair one. This version returns only the venue list, null on
     * failure. It sends no radius or limit and adds the query only when it is non-empty.
     */
    public List<FoursquareVenuesSearchResultItem> searchOfLocations(String query, double lat, double lon) {
        List<FoursquareVenuesSearchResultItem> result = null;
        try {
            String url = "https://api.foursquare.com/v2/venues/search?client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET";
            // The version parameter is computed by Utils from the current date on each call,
            // whereas the Pair overload sends a fixed value.
            url += "&v=" + Utils.formatCurrentDateAsFoursquareDate() + "&m=foursquare";
            String latStr = String.format("%.5f",lat).replace(",", ".");
            String lonStr = String.format("%.5f",lon).replace(",", ".");
            url += "&ll=" + latStr + "," + lonStr;
            if (!TextUtils.isEmpty(query)) {
                url += "&query=" + URLEncoder.encode(query, "UTF-8");
            }

            BaseResponse response = HttpUtil.post(url, null, isLog, getContext());
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();

                FoursquareVenuesSearchResultContainer parsingResult =
                        new JacksonFactory().createJsonParser(post).parse(FoursquareVenuesSearchResultContainer.class);

                if (parsingResult != null && parsingResult.getResponse() != null) {
                    result = parsingResult.getResponse().getVenues();
                }
            }
            if (result == null) {
                AlertHelper.toast(R.string.has_error_occurred);
            }
        } catch (Exception e) {
            // An exception here is toasted as a network error, unlike the Pair overload, which
            // only records it.
            showNetworkError(e);
            Tracer.e(e);
        }

        return result;
    }

    /**
     * Same loader shape as getFeedList for one post's comments. Offset 0 asks with count alone,
     * any other offset sends both values, and an empty CommentsTuple stands in on failure.
     */
    public BaseResponse getComments(String postId, long offsetToLoad, int count, final boolean isShowError) {
        PostRequests service = retrofit.create(PostRequests.class);
        Call<CommentsTuple> request;
        if (offsetToLoad == 0) {
            request = service.getCommentsForPost(App.get().getUserApiKey(), postId, count);
        } else {
            request = service.getCommentsForPost(App.get().getUserApiKey(), postId, offsetToLoad, count);
        }
        CommentsTuple tuple = null;
        BaseResponse baseResponse = new BaseResponse();
        try {
            retrofit2.Response<CommentsTuple> response = request.execute();
            if (!showErrorIfUnsuccess(response, isShowError)) {
                tuple = response.body();
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            if (isShowError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (tuple == null) {
            tuple = new CommentsTuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    /**
     * The offset is a String tested with Tuples.isZeroOffset, so whatever that method treats as
     * zero requests the first page. Dialogs in a successful answer are sorted in place before
     * being returned.
     */
    public BaseResponse getDialogs(String offsetToLoad, int count, boolean isShowError) {
        ChatRequests service = retrofit.create(ChatRequests.class);
        Call<DialogsTuple> request;
        if (Tuples.isZeroOffset(offsetToLoad)) {
            request = service.getDialogs(App.get().getUserApiKey(), count);
        } else {
            request = service.getDialogs(App.get().getUserApiKey(), count, offsetToLoad);
        }
        DialogsTuple tuple = null;
        BaseResponse baseResponse = new BaseResponse();
        try {
            retrofit2.Response<DialogsTuple> response = request.execute();
            if (!showErrorIfUnsuccess(response, isShowError)) {
                tuple = response.body();
                List<Dialog> list = tuple.getDialogs();
                if (list != null) {
                    // newest latest message first
                    Collections.sort(list, new Comparator<Dialog>() {
                        @Override
                        public int compare(Dialog lhs, Dialog rhs) {
                            // Dialogs that are null or have no latest message sort after all
                            // dated ones. Equal timestamps keep their relative order,
                            // because Collections.sort is stable.
                            ChatMessage lm = lhs != null ? lhs.getLatestMessage() : null;
                            ChatMessage rm = rhs != null ? rhs.getLatestMessage() : null;
                            long lt = lm != null ? lm.getCreatedAt() : Long.MIN_VALUE;
                            long rt = rm != null ? rm.getCreatedAt() : Long.MIN_VALUE;
                            int i = 0;
                            if (lt != rt) {
                                // The comparison is reversed, giving newest first. For example, lt
                                // 200 and rt 100 return -1, which puts the left dialog ahead.
                                i = lt < rt ? 1 : -1;
                            }
                            return i;
                        }
                    });
                }
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            if (isShowError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (tuple == null) {
            tuple = new DialogsTuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    public BaseResponse getPostList(long offsetToLoad, int count, boolean isShowError, String userId) {
        // errors of this list are never shown, whatever the caller asks
        boolean isShowListError = false;
        PostsRequests service = retrofit.create(PostsRequests.class);
        // A single call shape: offsetToLoad is always sent, 0 included, together with count and
        // userId, unlike the loaders that switch overloads at offset 0.
        Call<Tuple> request = service.getTuple(App.get().getUserApiKey(), offsetToLoad, count, userId);
        Tuple tuple = null;
        BaseResponse baseResponse = new BaseResponse();
        try {
            retrofit2.Response<Tuple> response = request.execute();
            if (!showErrorIfUnsuccess(response, isShowListError)) {
                tuple = response.body();
                baseResponse.setSuccess(true);
            }
        } catch (Exception e) {
            if (isShowListError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (tuple == null) {
            tuple = new Tuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    /**
     * Fetches the room list through HttpUtil, with the URL built here. The admin list takes only
     * the API key, so count and offsetToLoad apply only to the ordinary list. There a nonzero
     * offset goes out as created_after, for example 1700 as created_after=1700.
     */
    public BaseResponse getRoomsList(long offsetToLoad, int count, boolean isShowError, boolean isOnlyForAdminRole) {
        RoomTuple tuple = null;
        BaseResponse baseResponse = new BaseResponse();
        try {
            String url;
            if (isOnlyForAdminRole) {
                url = "https://api-v1.backend.example/black//api/bands/list_for_user_admin?api_key="
                        + App.get().getUserApiKey();
            } else {
                url = "https://api-v1.backend.example/black//api/bands/list_for_user?api_key=" + App.get().getUserApiKey()
                        + "&limit=" + count;
                if (offsetToLoad != 0) {
                    url += "&created_after=" + offsetToLoad;
                }
            }

            // A failed HttpUtil answer is silent here, even when isShowError is true. Only a
            // thrown exception can raise the network toast.
            BaseResponse response = HttpUtil.post(url, null, null, null, isLog, App.get());
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();
                // Any RoomTuple that parses counts as success, whatever its contents.
                tuple = new JacksonFactory().createJsonParser(post).parse(RoomTuple.class);
                if (tuple != null) {
                    baseResponse.setSuccess(true);
                }
            }
        } catch (Exception e) {
            if (isShowError) {
                showNetworkError(e);
            }
            baseResponse.setInetStatus(e);
            Tracer.e(e);
        }
        if (tuple == null) {
            tuple = new RoomTuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    /**
     * listType picks the source. Followers, following and post likes come through Retrofit; band
     * members and band requests through ServerHelper request objects. Band invites come either
     * from a follower list or from an invite search, depending on query. userId is passed wherever
     * the chosen request takes its subject id; for likes it goes into getLikesForPost.
     */
    public BaseResponse getFollowersOrFollowingOrLikesList(long offsetToLoad, int count, boolean isShowError, String userId, Constants.Data.LikedFragmentTypes listType, String query) {
        UsersTuple tuple = null;
        BaseResponse baseResponse = new BaseResponse<>();
        Call<UsersTuple> request = null;
        if ((listType == Constants.Data.LikedFragmentTypes.FOLLOWERS_TYPE) || (listType == Constants.Data.LikedFragmentTypes.FOLLOWING_TYPE)) {
            UserRequests service = retrofit.create(UserRequests.class);
            if (listType == Constants.Data.LikedFragmentTypes.FOLLOWERS_TYPE) {
                if (offsetToLoad == 0) {
                    request = service.followers(App.get().getUserApiKey(), userId, count);
                } else {
                    request = service.followers(App.get().getUserApiKey(), userId, count, offsetToLoad);
                }
            } else {
                if (offsetToLoad == 0) {
                    request = service.following(App.get().getUserApiKey(), userId, count);
                } else {
                    request = service.following(App.get().getUserApiKey(), userId, count, offsetToLoad);
                }
            }
        } else if (listType == Constants.Data.LikedFragmentTypes.LIKED_TYPE) {
            PostRequests service = retrofit.create(PostRequests.class);
            if (offsetToLoad == 0) {
                request = service.getLikesForPost(App.get().getUserApiKey(), userId, count);
            } else {
                request = service.getLikesForPost(App.get().getUserApiKey(), userId, offsetToLoad, count);
            }
        } else if (listType == Constants.Data.LikedFragmentTypes.BAND_MEMBERS) {
            // BAND_MEMBERS builds its own tuple and never sets request, so the Retrofit step below
            // is skipped. offsetToLoad is sent as its decimal string, so 0 becomes "0".
            tuple = new UsersTuple(true);

            ResponseWrapper responseWrapper = ServerHelper.obtainResponse(new MembersFeedRequest(offsetToLoad + "", count, userId));

            // The wrapper's status is copied whether or not the call succeeded, so callers see it
            // in both cases.
            baseResponse.setStatus(responseWrapper.getStatus());

            if (responseWrapper.isOk()) {
                UsersTuple localTuple = (UsersTuple) responseWrapper.getResponse();
                tuple.setMembers(localTuple.getMembers());
                baseResponse.setSuccess(true);
            }
        } else if (listType == Constants.Data.LikedFragmentTypes.BAND_REQUESTS) {
            tuple = new UsersTuple(true);

            ResponseWrapper responseWrapper = ServerHelper.obtainResponse(new MemberRequestFeedRequest(offsetToLoad + "", count, userId));

            baseResponse.setStatus(responseWrapper.getStatus());

            if (responseWrapper.isOk()) {
                UsersTuple localTuple = (UsersTuple) responseWrapper.getResponse();
                // Every pending requester is given the role "guest" before the list is handed on.
                for (UsersTupleItem user : localTuple.getRequests()) {
                    user.setRole("guest");
                }
                baseResponse.setSuccess(true);
                tuple.setRequests(localTuple.getRequests());
            }
        } else if (listType == Constants.Data.LikedFragmentTypes.BAND_INVITE) {
            UserRequests service = retrofit.create(UserRequests.class);
            // With an empty query the invite candidates are the current peer's followers, with
            // userId sent as an extra argument. With a query they come from a server search
            // instead.
            if (TextUtils.isEmpty(query)) {
                if (offsetToLoad == 0) {
                    request = service.followers(App.get().getUserApiKey(), App.get().getCurrentPeer().getId(), count, userId);
                } else {
                    request = service.followers(App.get().getUserApiKey(), App.get().getCurrentPeer().getId(), count, offsetToLoad, userId);
                }
            } else {
                ResponseWrapper responseWrapper = ServerHelper.obtainResponse(new SearchUsersForInviteRequest(query, userId));

                baseResponse.setStatus(responseWrapper.getStatus());

                if (responseWrapper.isOk()) {
                    try {
                        ArrayList<UsersTupleItem> list = (ArrayList<UsersTupleItem>) responseWrapper.getResponse();

                        ViewHelper.assertNotNull(list);

                        // tuple and success are set only after the cast and the null check pass.
                        // An exception leaves tuple null, which becomes an empty UsersTuple below,
                        // with only the copied status to explain it.
                        tuple = new UsersTuple(true);
                        baseResponse.setSuccess(true);
                        tuple.setFollowingRelations(list);
                        tuple.setIsInvited();
                    } catch (Exception e) {
                        Tracer.e(e);
                    }
                }
            }
        }

        // Only the Retrofit branches reach this step. For the ServerHelper branches request stays
        // null, and the tuple they built is kept.
        if (request != null) {
            try {
                retrofit2.Response<UsersTuple> response = request.execute();
                if (!showErrorIfUnsuccess(response, isShowError)) {
                    tuple = response.body();
                    // setIsInvited runs on every Retrofit result, whatever the listType.
                    tuple.setIsInvited();

                    baseResponse.setSuccess(true);
                }
            } catch (Exception e) {
                if (isShowError) {
                    showNetworkError(e);
                }
                baseResponse.setInetStatus(e);
                Tracer.e(e);
            }
        }
        if (tuple == null) {
            tuple = new UsersTuple(true);
        }
        baseResponse.setData(tuple);

        return baseResponse;
    }

    /**
     * Instance shortcut that supplies App's context and API key and this manager's log flag.
     */
    public String addPostImage(Bitmap image) {
        return addPostImage(getContext(), App.get().getUserApiKey(), image, isLog);
    }

    /**
     * Uploads the bitmap as an UploadFile request through ServerHelper. It returns the id the
     * server gives the stored image, or null for a null image or any failure. OutOfMemoryError is
     * not an Exception, so it needs its own catch; it is toasted, while other failures are only
     * traced.
     */
    public static String addPostImage(Context ctx, String userApiKey, Bitmap image, boolean isLog) {
        String s = null;

        if (image != null) {
            try {
                ResponseWrapper responseWrapper = ServerHelper.obtainResponse(new UploadFile(image));

                // A wrapper without a response makes getId throw. That lands in the generic catch
                // and leaves s null.
                DetailPostImageContainer response = (DetailPostImageContainer) responseWrapper.getResponse();
                s = response.getId();
            } catch (OutOfMemoryError e) {
                AlertHelper.toast(R.string.not_enough_memory_to_load_file);
                Tracer.e(e);
            } catch (Exception e) {
                Tracer.e(e);
            }
        }

        return s;
    }

    /**
     * Same upload path for raw bytes. It returns the server id, or null for null input or any
     * failure; only running out of memory is toasted.
     */
    public String addVideo(byte[] bytes) {
        String s = null;

        if (bytes != null) {
            try {
                ResponseWrapper responseWrapper = ServerHelper.obtainResponse(new UploadFile(bytes));

                DetailPostImageContainer response = (DetailPostImageContainer) responseWrapper.getResponse();
                s = response.getId();
            } catch (OutOfMemoryError e) {
                AlertHelper.toast(R.string.not_enough_memory_to_load_file);
                Tracer.e(e);
            } catch (Exception e) {
                Tracer.e(e);
            }
        }

        return s;
    }

    /**
     * File variant of the upload. The File itself goes to UploadFile, so reading it is left to
     * that request, and the result follows the same null-on-failure rule.
     */
    public String addVideo(File file) {
        String s = null;

        if (file != null) {
            try {
                ResponseWrapper responseWrapper = ServerHelper.obtainResponse(new UploadFile(file));

                DetailPostImageContainer response = (DetailPostImageContainer) responseWrapper.getResponse();
                s = response.getId();
            } catch (OutOfMemoryError e) {
                AlertHelper.toast(R.string.not_enough_memory_to_load_file);
                Tracer.e(e);
            } catch (Exception e) {
                Tracer.e(e);
            }
        }

        return s;
    }

    /**
     * Returns the country code the server reports through GetCurrentCountryCode, or null on any
     * failure, without a toast.
     */
    public String getCurrentCountryCode() {
        String countryCode = null;

        try {
            ResponseWrapper responseWrapper = ServerHelper.obtainResponse(new GetCurrentCountryCode());

            CurrentCountryCode codeResponse = (CurrentCountryCode) responseWrapper.getResponse();

            countryCode = codeResponse.getCountryCode();
        } catch (Exception e) {
            Tracer.e(e);
        }

        return countryCode;
    }

    /**
     * Static, so it runs without a manager. It posts user_id to the room-create endpoint and
     * returns the new room's id. It returns null on failure, leaving only a log line. The API key
     * is read from App even though a context is passed in.
     */
    public static String createChatRoom(Context ctx, String userId, boolean isLog) {
        String chatRoomId = null;
        try {
            String url = "https://api-v1.backend.example/black//api/chat/rooms/create?api_key=" + App.get().getUserApiKey();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("user_id", userId));

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, ctx);
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();
                ChatRoom result = new JacksonFactory().createJsonParser(post).parse(ChatRoom.class);
                if (result != null) {
                    chatRoomId = result.getId();
                }
            }
        } catch (Exception e) {
            Log.e("quamelorError", "AppNetworkManager createChatRoom", e);
        }

        return chatRoomId;
    }

    /**
     * phones goes out as one form field exactly as given, so the caller decides its format. The
     * answer is a JSON array of users copied into an ArrayList. A failure toasts and still returns
     * an empty list, never null.
     */
    public ArrayList<BaseServerUser> getContacts(String phones) {
        ArrayList<BaseServerUser> list = null;
        try {
            String url = "https://api-v1.backend.example/black//api/users/find_by_phone_numbers?api_key="
                    + App.get().getUserApiKey();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("phones", phones));

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, getContext());
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();
                BaseServerUser[] result = new JacksonFactory().createJsonParser(post).parse(BaseServerUser[].class);
                if (result != null) {
                    list = new ArrayList<>();
                    for (BaseServerUser user: result) {
                        list.add(user);
                    }
                }
            }
            if (list == null) {
                AlertHelper.toast(R.string.has_error_occurred);
            }
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
        }
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * This no-argument overload returns recommended users, not posts. Unlike getContacts, an
     * exception is only traced, with no network toast. A null result still toasts and returns an
     * empty list.
     */
    public ArrayList<BaseServerUser> getRecommendations() {
        ArrayList<BaseServerUser> list = null;
        try {
            String url = "https://api-v1.backend.example/black//api/users/recommendations?api_key="
                    + App.get().getUserApiKey();

            BaseResponse response = HttpUtil.post(url, null, null, null, isLog, getContext());
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();
                BaseServerUser[] result = new JacksonFactory().createJsonParser(post).parse(BaseServerUser[].class);
                if (result != null) {
                    list = new ArrayList<>();
                    for (BaseServerUser user: result) {
                        list.add(user);
                    }
                }
            }
            if (list == null) {
                AlertHelper.toast(R.string.has_error_occurred);
            }
        } catch (Exception e) {
            Tracer.e(e);
        }
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Refreshes the counters and profile fields of the stored current user from a one-item MOMENTS
     * feed of that user, saves the user and returns the same object. It returns null when no user
     * is signed in or the refresh throws.
     */
    public SignedServerUser updateCurrentUserProfile() {
        SignedServerUser user = null;
        SignedServerUser currentUser = App.get().getCurrentUser();
        if (currentUser != null) {
            // The feed is requested only for its embedded user; any post it carries is ignored.
            final ResponseWrapper momentResponse = ServerHelper.obtainResponse(new ProfilePhotoFeedRequest("0", 1, currentUser.getId(), null, FilterMode.MOMENTS));
            try {
                Tuple tuple1 = (Tuple) momentResponse.getResponse();
                tuple1.updateUser();
            } catch (Exception e) {}
            try {
                Tuple momentTuple = (Tuple) momentResponse.getResponse();
                BaseServerUser baseServerUser = momentTuple.getUser();
                if (baseServerUser != null) {
                    currentUser.setPostsCount(baseServerUser.getPostsCount());
                    currentUser.setHasMoments(baseServerUser.isHasMoments());
                    currentUser.setFollowersCount(baseServerUser.getFollowersCount());
                    currentUser.setFollowingCount(baseServerUser.getFollowingCount());
                    currentUser.setBandsCount(baseServerUser.getBandsCount());
                    currentUser.setAvatar(baseServerUser.getAvatar());
                    currentUser.setFullName(baseServerUser.getFullName());
                    currentUser.setNick(baseServerUser.getNick());
                    currentUser.setStatus(baseServerUser.getStatus());
                    currentUser.setBandsCount(baseServerUser.getBandsCount());

                    // The current user was changed in place, so saving it here keeps the stored
                    // copy in step with the in-memory one.
                    SharedPreferencesManager.setCurrentUser(getContext(), currentUser);
                }
                // Also reached when the feed carried no user, in which case the caller gets the
                // current user unchanged and nothing is saved.
                user = currentUser;
            } catch (Exception e) {
                Log.e("quamelorError", "AppNetworkManager updateCurrentUserProfile", e);
            }
        }


        return user;
    }

    /**
     * Either the id or the name may identify the user, and both are forwarded as given. When both
     * are null nothing is requested and null is returned.
     */
    public BaseServerUser updateUserProfile(String userId, String userName) {
        BaseServerUser user = null;
        if (userId != null || userName != null) {
            final ResponseWrapper momentResponse = ServerHelper.obtainResponse(new ProfilePhotoFeedRequest("0", 1, userId, userName, FilterMode.MOMENTS));
            try {
                Tuple tuple1 = (Tuple) momentResponse.getResponse();
                tuple1.updateUser();
            } catch (Exception e) {}
            try {
                Tuple momentTuple = (Tuple) momentResponse.getResponse();
                user = momentTuple.getUser();
            } catch (Exception e) {
                Log.e("quamelorError", "AppNetworkManager updateUserProfile", e);
            }
        }

        return user;
    }

    /**
     * An image id is required: an empty one toasts and returns null without a request. A post
     * counts as created only when the answer is OK and carries a non-empty id. Any other outcome
     * toasts and returns null.
     */
    public Post addPost(String bandId, String description, String imageId, FoursquareVenuesSearchResultItem foursquareVenues) {
        Post addedPost = null;

        if (TextUtils.isEmpty(imageId)) {
            AlertHelper.toast(R.string.has_error_occurred);
        } else {
            try {
                ResponseWrapper responseWrapper = ServerHelper.obtainResponse(new NewPostRequest(bandId, imageId, description, foursquareVenues));
                if (responseWrapper != null) {
                    if (responseWrapper.isOk()) {
                        Post result = (Post) responseWrapper.getResponse();
                        if (result != null && !TextUtils.isEmpty(result.getId())) {
                            addedPost = result;
                        }
                    }
                }
                if (addedPost == null) {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            } catch (Exception e) {
                showNetworkError(e);
                Tracer.e(e);
            }
        }

        return addedPost;
    }

    public ChangedPostsById getChangedPostsById(RequestForChangedPostsById requestForChangedPostsById) {
        return getChangedPostsById(getContext(), requestForChangedPostsById, isLog);
    }

    /**
     * Sends the post ids as a JSON body and returns the server's changes. A null request or an
     * empty id list returns an empty ChangedPostsById with no request, while a failed request
     * returns null. Callers can therefore tell "nothing to ask" from "failed".
     */
    public static ChangedPostsById getChangedPostsById(Context ctx, RequestForChangedPostsById requestForChangedPostsById, boolean isLog) {
        ChangedPostsById result;
        if (requestForChangedPostsById == null || requestForChangedPostsById.getPostIds() == null || requestForChangedPostsById.getPostIds().size() == 0) {
            result = new ChangedPostsById();
        } else {
            App app = App.get();
            result = null;
            try {
                String url = "https://api-v1.backend.example/black//api/posts/refresh_by_ids?api_key=" + app.getUserApiKey();

                String jsonBody = new JacksonFactory().toString(requestForChangedPostsById);
                BaseResponse response = HttpUtil.postWithJsonBody(url, jsonBody, isLog, getContext());
                if (response != null) {
                    if (response.isSuccess()) {
                        String post = response.getSuccessResponse();
                        result = new JacksonFactory().createJsonParser(post).parse(ChangedPostsById.class);
                    }
                }
                if (result == null) {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            } catch (Exception e) {
                showNetworkError(getContext(), e);
                Log.e("quamelorError", "AppNetworkManager getChangedPostsById", e);
            }
        }

        return result;
    }

    /**
     * Registers a push token together with the device id and language. It returns true only on a
     * successful answer; a null token or app sends nothing. It takes App directly and uses its
     * debug mode as the log flag, so no manager instance is needed.
     */
    public static boolean sendPushToken(App app, String token) {
        boolean result = false;
        if (token != null && app != null) {
            RequestForPushTokenSending request = new RequestForPushTokenSending();
            request.setToken(token);

            String deviceId = Utils.getDeviceId();
            request.setDeviceName(deviceId);

            String locale = Utils.getLanguage();
            request.setLocale(locale);

            try {
                String url = "https://api-v1.backend.example/black//api/push_notification_tokens/create?api_key="
                        + app.getUserApiKey();

                String jsonBody = new JacksonFactory().toString(request);
                BaseResponse response = HttpUtil.postWithJsonBody(url, jsonBody, app.isDebugMode(), app);
                if (response != null) {
                    if (response.isSuccess()) {
                        response.getSuccessResponse();
                        result = true;
                    }
                }
            } catch (Exception e) {
                Log.e("quamelorError", "AppNetworkManager sendPushToken", e);
            }
        }

        return result;
    }

    /**
     * Returns the new comment's id, or null. An empty postId returns null silently, and empty text
     * shows the add-message prompt instead of posting.
     */
    public String addCommentToPost(String text, String postId) {
        String commentId = null;
        if (TextUtils.isEmpty(postId)) {
            //ignore
        } else if (TextUtils.isEmpty(text)) {
            AlertHelper.toast(R.string.add_message);
        } else {
            try {
                String url = "https://api-v1.backend.example/black//api/comments/create?api_key=" + App.get().getUserApiKey();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("post_id", postId));
                params.add(new BasicNameValuePair("content", text));

                BaseResponse response1 = HttpUtil.post(url, params, null, null, isLog, getContext());
                PostComment response = null;
                if (response1 != null) {
                    if (response1.isSuccess()) {
                        String post = response1.getSuccessResponse();
                        response = new JacksonFactory().createJsonParser(post).parse(PostComment.class);
                        if (response != null) {
                            commentId = response.getId();
                        }
                    }
                }
                if (commentId == null) {
                    AlertHelper.toast(R.string.has_error_occurred);
                } else {
                    // When no avatar URL is stored yet, the comment's user supplies one. It is
                    // saved to preferences and copied to the in-memory current user, so later
                    // comments skip this step.
                    String currentUserAvatarUrl = SharedPreferencesManager.getCurrentUserAvatarUrl(getContext());
                    if (currentUserAvatarUrl == null) {
                        BaseServerUser user = response.getUser();
                        if (user != null) {
                            String avatar = user.getAvatarUrl();
                            if (avatar != null) {
                                SharedPreferencesManager.setCurrentUserAvatarUrl(getContext(), avatar);
                                BaseServerUser currentUser = App.get().getCurrentUser();
                                currentUser.setAvatar(user.getAvatar());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                showNetworkError(e);
                Tracer.e(e);
            }
        }

        return commentId;
    }

    /**
     * Signs in by nick and password. On success the user is written to preferences, the API key to
     * App, and then the user to App as current. On failure the server's mapped error text is shown
     * when there is one, and the raw response is reported through CrashlyticsHelper.
     */
    public boolean login(String user, String password) {
        boolean isSigned = false;
        try {
            if (user.startsWith("@")) {
                // replaceFirst takes a regex, but "@" has no special meaning in one. Since the
                // string starts with "@", only that first character goes: "@nick" becomes "nick".
                user = user.replaceFirst("@", "");
            }
            String url = "https://api-v1.backend.example/red//api/users/auth/login.json";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("nick", user));
            params.add(new BasicNameValuePair("password", password));

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, getContext());
            SignedServerUser serverResponse = null;
            if (response.isSuccess()) {
                String post = response.getSuccessResponse();
                serverResponse = new JacksonFactory().createJsonParser(post).parse(SignedServerUser.class);
            }
            if (serverResponse == null) {
                String errors = gerServerErrorsMessage(response);
                if (!TextUtils.isEmpty(errors)) {
                    AlertHelper.toast(errors);
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
                CrashlyticsHelper.e(new Exception(response.getResponseString()));
            } else {
                String id = serverResponse.getId();
                String apiToken = serverResponse.getApiToken();
                // A parsed user without an id or API token counts as failure, because the token is
                // what App stores as the key for every later call.
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(apiToken)) {
                    AlertHelper.toast(R.string.has_error_occurred);
                    CrashlyticsHelper.e(new Exception(response.getResponseString()));
                } else {
                    ViewHelper.assertNotNull(serverResponse);
                    SharedPreferencesManager.setCurrentUser(getContext(), serverResponse);
                    App.get().setUserApiKey(apiToken);
                    App.get().setCurrentUser(serverResponse);
                    isSigned = true;
                }
            }
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }

        return isSigned;
    }

    /**
     * Success needs the result field to be exactly "updated"; any other result shows the generic
     * error. Every outcome is toasted, success included.
     */
    public boolean changePassword(String oldPassword, String newPassword) {
        boolean isOk = false;
        try {
            String url = "https://api-v1.backend.example/red//api/users/auth/update_password.json";
            url += "?api_key=" + App.get().getUserApiKey();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("password", oldPassword));
            params.add(new BasicNameValuePair("new_password", newPassword));

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, getContext());
            BaseServerResponse serverResponse = null;
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();
                serverResponse = new JacksonFactory().createJsonParser(post).parse(BaseServerResponse.class);
            }
            if (serverResponse == null) {
                String errors = gerServerErrorsMessage(response);
                if (!TextUtils.isEmpty(errors)) {
                    AlertHelper.toast(errors);
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            } else if (!TextUtils.equals("updated", serverResponse.getResult())) {
                AlertHelper.toast(R.string.has_error_occurred);
            } else {
                AlertHelper.toast(R.string.password_changed);
                isOk = true;
            }
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
        }

        return isOk;
    }

    /**
     * Requests an SMS code for the phone and returns the token to send with that code: the restore
     * token when isRestorePassword, the login token otherwise. isAddApiToken appends the current
     * key to the URL. On success the sending time is stored in App and the user is told to enter
     * the code.
     */
    public String registerPhone(String phone, boolean isAddApiToken, boolean isRestorePassword) {
        String loginToken = null;
        try {
            String url;
            if (isRestorePassword) {
                url = "https://api-v1.backend.example/red//api/users/auth/restore_password_token.json";
            } else {
                url = "https://api-v1.backend.example/red//api/users/auth/login_token.json";
            }
            if (isAddApiToken) {
                url += "?api_key=" + App.get().getUserApiKey();
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("phone", phone));

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, getContext());
            RegisterPhoneServerResponse serverResponse = null;
            if (response.isSuccess()) {
                String post = response.getSuccessResponse();
                serverResponse = new JacksonFactory().createJsonParser(post).parse(RegisterPhoneServerResponse.class);
            }
            if (serverResponse == null) {
                String errors = gerServerErrorsMessage(response);
                if (!TextUtils.isEmpty(errors)) {
                    AlertHelper.toast(errors);
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
                CrashlyticsHelper.e(new Exception(response.getResponseString()));
            } else {
                if (isRestorePassword) {
                    loginToken = serverResponse.getRestoreToken();
                } else {
                    loginToken = serverResponse.getLoginToken();
                }
                // An empty token becomes null, so callers need to check only for null.
                if (TextUtils.isEmpty(loginToken)) {
                    loginToken = null;
                    AlertHelper.toast(R.string.has_error_occurred);
                    CrashlyticsHelper.e(new Exception(response.getResponseString()));
                } else {
                    AlertHelper.toast(R.string.set_code_from_sms);
                    App.get().setSendingSmsCodeLastTime(Utils.getCurrentTime());
                }
            }
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }

        return loginToken;
    }

    /**
     * Passes isAddApiToken as false; the non-null newPassword is what selects the restore
     * endpoint.
     */
    public boolean restorePassword(String loginToken, String code, String newPassword) {
        return registerCodeOrRestorePassword(loginToken, code, false, newPassword);
    }

    /**
     * Passes null as the password, which selects the login-code endpoint.
     */
    public boolean registerCode(String loginToken, String code, boolean isAddApiToken) {
        return registerCodeOrRestorePassword(loginToken, code, isAddApiToken, null);
    }

    /**
     * newPassword decides the endpoint and the fields. Non-null sends code, restore_token and
     * password; null sends code and login_token, appending the API key only when isAddApiToken.
     * Success needs both an API token and an id. The key is then stored in App, but the user
     * becomes current only when the answer has a nick.
     */
    public boolean registerCodeOrRestorePassword(String loginToken, String code, boolean isAddApiToken, String newPassword) {
        boolean isRegistered = false;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("code", code));

            String url;
            if (newPassword != null) {
                url = "https://api-v1.backend.example/red//api/users/auth/restore_code.json";
                params.add(new BasicNameValuePair("restore_token", loginToken));
                params.add(new BasicNameValuePair("password", newPassword));
            } else {
                url = "https://api-v1.backend.example/red//api/users/auth/code.json";
                if (isAddApiToken) {
                    url += "?api_key=" + App.get().getUserApiKey();
                }
                params.add(new BasicNameValuePair("login_token", loginToken));
            }

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, getContext());
            SignedServerUser serverResponse = null;
            if (response.isSuccess()) {
                String post = response.getSuccessResponse();
                serverResponse = new JacksonFactory().createJsonParser(post).parse(SignedServerUser.class);
            }
            if (serverResponse == null) {
                String errors = gerServerErrorsMessage(response);
                if (!TextUtils.isEmpty(errors)) {
                    AlertHelper.toast(errors);
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
                CrashlyticsHelper.e(new Exception(response.getResponseString()));
            } else {
                String apiToken = serverResponse.getApiToken();
                String id = serverResponse.getId();
                if (TextUtils.isEmpty(apiToken) || TextUtils.isEmpty(id)) {
                    AlertHelper.toast(R.string.has_error_occurred);
                    CrashlyticsHelper.e(new Exception(response.getResponseString()));
                } else {
                    ViewHelper.assertNotNull(serverResponse);
                    App.get().setUserApiKey(apiToken);
                    isRegistered = true;
                    String nick = serverResponse.getNick();
                    // An answer without a nick ends with a key stored in App but no current user
                    // set or saved.
                    if (!TextUtils.isEmpty(nick)) {
                        SharedPreferencesManager.setCurrentUser(getContext(), serverResponse);
                        App.get().setCurrentUser(serverResponse);
                    }
                    if (newPassword != null) {
                        AlertHelper.toast(R.string.password_restored);
                    }
                }
            }
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }

        return isRegistered;
    }

    /**
     * Applies neither the password override nor the room overrides.
     */
    private String gerServerErrorsMessage(BaseResponse response) {
        return gerServerErrorsMessage(response, false, false);
    }

    /**
     * Turns the response's error codes into user text through
     * Constants.ServerResultCodes.serverErrorMessages and joins the texts with ". ". Codes without
     * a mapping are skipped, and an empty string, never null, comes back when nothing maps.
     * isOnlyPasswordMsgFor401 maps the wrong-login-password code to the invalid-password text.
     * isForRoom maps the invalid-nick and nick-taken codes to room wording.
     */
    private String gerServerErrorsMessage(BaseResponse response, boolean isOnlyPasswordMsgFor401, boolean isForRoom) {
        String errors = "";
        if (response != null) {
            if (response.getErrors() != null && response.getErrors().size() > 0) {
                ArrayList<ServerError> list = response.getErrors();
                for (ServerError e: list) {
                    if (e != null) {
                        // get returns null for an unmapped code, and the check below then skips
                        // it, unless one of the overrides supplies a string.
                        Integer stringId = Constants.ServerResultCodes.serverErrorMessages.get(e.getCode());
                        if (isOnlyPasswordMsgFor401) {
                            if (e.getCode() == Constants.ServerResultCodes.ServerErrorCodes.LOGIN_PASSWORD_ARE_WRONG_ERROR_SERVER_CODE) {
                                stringId = R.string.invalid_password;
                            }
                        }
                        if (isForRoom) {
                            if (e.getCode() == Constants.ServerResultCodes.ServerErrorCodes.NICK_IS_INVALID_ERROR_SERVER_CODE) {
                                stringId = R.string.room_name_is_invalid;
                            }
                            if (e.getCode() == Constants.ServerResultCodes.ServerErrorCodes.NICK_ALREADY_TAKEN_ERROR_SERVER_CODE) {
                                stringId = R.string.room_name_is_already_taken;
                            }
                        }
                        if (stringId != null) {
                            // The separator goes only between texts, so one error gives just its
                            // text and two give "first. second".
                            if (!TextUtils.isEmpty(errors)) {
                                errors += ". ";
                            }
                            errors += App.get().getResources().getString(stringId.intValue());
                        }
                    }
                }
            }
        }

        return errors;
    }

    public boolean sendError(String error) {
        return true;
    }

    /**
     * Completes an account in up to three steps: profile fields, then credentials when a password
     * is given, then an avatar upload when a bitmap is given. Each step must return a user with an
     * id before the next runs. Any failure toasts and returns false. The saved user is the last
     * step's answer, with the first answer's phone and the current API key added.
     */
    public boolean registerDetail(String user, String password, Bitmap avatar, String fullName, String status) {
        boolean isRegistered = false;
        // Read once, before any call, and used only in the avatar upload URL; the other steps read
        // the key from App again.
        String apiToken = App.get().getUserApiKey();
        try {
            if (user.startsWith("@")) {
                user = user.replaceFirst("@", "");
            }
            String url = "https://api-v1.backend.example/red//api/users.json";
            url += "?api_key=" + App.get().getUserApiKey();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("nick", user));
            if (fullName != null) {
                params.add(new BasicNameValuePair("full_name", fullName));
            }
            if (status != null) {
                params.add(new BasicNameValuePair("status", status));
            }

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, true, getContext());
            SignedServerUser serverResponse = null;
            if (response != null) {
                if (response.isSuccess()) {
                    String post = response.getSuccessResponse();
                    serverResponse = new JacksonFactory().createJsonParser(post).parse(SignedServerUser.class);
                }
            }
            if (serverResponse == null) {
                String errors = gerServerErrorsMessage(response);
                if (!TextUtils.isEmpty(errors)) {
                    AlertHelper.toast(errors);
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            } else {
                if (TextUtils.isEmpty(serverResponse.getId())) {
                    AlertHelper.toast(R.string.has_error_occurred);
                } else {
                    // The phone is kept from the first answer because later steps replace
                    // serverResponse; it is put back before saving.
                    String phone = serverResponse.getPhone();
                    boolean isOk = false;
                    // Without a password the credentials step is skipped and counted as done.
                    if (password == null) {
                        isOk = true;
                    } else {
                        url = "https://api-v1.backend.example/red//api/users/auth/set_credentials.json";
                        url += "?api_key=" + App.get().getUserApiKey();
                        params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("nick", user));
                        params.add(new BasicNameValuePair("password", password));

                        response = HttpUtil.post(url, params, null, null, isLog, getContext());
                        serverResponse = null;
                        if (response != null) {
                            if (response.isSuccess()) {
                                String post = response.getSuccessResponse();
                                serverResponse = new JacksonFactory().createJsonParser(post).parse(SignedServerUser.class);
                            }
                        }
                        if (serverResponse == null) {
                            String errors = gerServerErrorsMessage(response);
                            if (!TextUtils.isEmpty(errors)) {
                                AlertHelper.toast(errors);
                            } else {
                                AlertHelper.toast(R.string.has_error_occurred);
                            }
                        } else {
                            if (TextUtils.isEmpty(serverResponse.getId())) {
                                AlertHelper.toast(R.string.has_error_occurred);
                            } else {
                                isOk = true;
                            }
                        }
                    }
                    if (isOk) {
                        // isOk is reset so that the avatar step decides it afresh.
                        isOk = false;
                        // Without an avatar, serverResponse is still the latest answer, from
                        // credentials or from the profile step when no password was given, and
                        // that is what gets saved.
                        if (avatar == null) {
                            isOk = true;
                        } else {
                            url = "https://api-v1.backend.example/black//api/users/upload_avatar";
                            url += "?api_key=" + apiToken;

                            params = new ArrayList<NameValuePair>();

                            // The bitmap is sent as a part named "image", with no other fields.
                            response = HttpUtil.post(url, params, avatar, "image", isLog, getContext());
                            serverResponse = null;
                            if (response != null) {
                                if (response.isSuccess()) {
                                    String post = response.getSuccessResponse();
                                    serverResponse = new JacksonFactory().createJsonParser(post).parse(SignedServerUser.class);
                                }
                            }
                            if (serverResponse == null || TextUtils.isEmpty(serverResponse.getId())) {
                                String errors = gerServerErrorsMessage(response);
                                if (!TextUtils.isEmpty(errors)) {
                                    AlertHelper.toast(errors);
                                } else {
                                    AlertHelper.toast(R.string.has_error_occurred);
                                }
                            } else {
                                isOk = true;
                            }
                        }
                        if (isOk) {
                            ViewHelper.assertNotNull(serverResponse);
                            serverResponse.setPhone(phone);
                            serverResponse.setApiToken(App.get().getUserApiKey());
                            SharedPreferencesManager.setCurrentUser(getContext(), serverResponse);
                            App.get().setCurrentUser(serverResponse);
                            isRegistered = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
        }

        return isRegistered;
    }

    /**
     * Returns true only when the server's result is "ok". An empty userId returns false without a
     * request. A non-2xx answer toasts the HTTP reason through showErrorIfUnsuccess.
     */
    public boolean follow(String userId, boolean isUnFollow) {
        if (TextUtils.isEmpty(userId)) {
            //ignore
        } else {
            UserRequests service = retrofit.create(UserRequests.class);
            Call<BaseServerResponse> request;
            if (isUnFollow) {
                request = service.unFollow(App.get().getUserApiKey(), userId);
            } else {
                request = service.follow(App.get().getUserApiKey(), userId);
            }
            try {
                retrofit2.Response<BaseServerResponse> response = request.execute();
                if (!showErrorIfUnsuccess(response, true)) {
                    BaseServerResponse baseServerResponse = response.body();
                    if (!TextUtils.equals("ok", baseServerResponse.getResult())) {
                        AlertHelper.toast(R.string.has_error_occurred);
                    } else {
                        return true;
                    }
                }
            } catch (Exception e) {
                showNetworkError(e);
                Tracer.e(e);
            }
        }

        return false;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to avatar.jpg in the app cache, then uploads that
     * file. Each call reuses the same path. Success is any 2xx answer; the body is not examined.
     * The file write happens before the try block.
     */
    public boolean setBandAvatar(String bandId, Bitmap bitmap) {
        boolean success = false;

        File file = new File(Utils.getAppCacheDir(), "avatar.jpg");
        BitmapHelper.saveToFile(bitmap, Bitmap.CompressFormat.JPEG, 90, file);
        RequestBody fbody = RequestBody.create(MediaType.parse("image/jpeg"), file);

        BandRequests service = retrofit.create(BandRequests.class);
        Call<BaseServerResponse> request = service.uploadBandAvatar(App.get().getUserApiKey(), bandId, fbody);
        try {
            retrofit2.Response<BaseServerResponse> response = request.execute();
            success = response.isSuccess();
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }

        return success;
    }

    /**
     * The expected result string depends on direction: "liked" for a like and "unliked" for a
     * delete. For example, a delete answered with "liked" toasts an error and returns false.
     */
    public boolean like(String postId, boolean isDelete) {
        if (TextUtils.isEmpty(postId)) {
            //ignore
        } else {
            PostRequests service = retrofit.create(PostRequests.class);
            Call<BaseServerResponse> request;
            if (isDelete) {
                request = service.deleteLike(App.get().getUserApiKey(), postId);
            } else {
                request = service.like(App.get().getUserApiKey(), postId);
            }
            try {
                retrofit2.Response<BaseServerResponse> response = request.execute();
                if (!showErrorIfUnsuccess(response, true)) {
                    BaseServerResponse baseServerResponse = response.body();
                    String code;
                    if (isDelete) {
                        code = "unliked";
                    } else {
                        code = "liked";
                    }
                    if (!TextUtils.equals(code, baseServerResponse.getResult())) {
                        AlertHelper.toast(R.string.has_error_occurred);
                    } else {
                        return true;
                    }
                }
            } catch (Exception e) {
                showNetworkError(e);
                Tracer.e(e);
            }
        }

        return false;
    }

    /**
     * Marks a post as viewed without ever toasting. Only a thrown exception is logged, and any
     * answer other than "ok" just returns false.
     */
    public boolean viewed(String postId) {
        if (!TextUtils.isEmpty(postId)) {
            PostRequests service = retrofit.create(PostRequests.class);
            Call<BaseServerResponse> request = service.viewed(App.get().getUserApiKey(), postId);
            try {
                retrofit2.Response<BaseServerResponse> response = request.execute();
                if (!showErrorIfUnsuccess(response, false)) {
                    BaseServerResponse baseServerResponse = response.body();
                    if (TextUtils.equals("ok", baseServerResponse.getResult())) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("quamelorError", "AppNetworkManager viewed", e);
            }
        }

        return false;
    }

    /**
     * True only when the server reports the message as viewed. An empty room or message id returns
     * false with no request.
     */
    public boolean messageViewed(String roomId, String messageId) {
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(messageId)) {
            ChatRequests service = retrofit.create(ChatRequests.class);
            Call<ChatMessageViewedResponse> request = service.viewed(App.get().getUserApiKey(), roomId, messageId);
            try {
                retrofit2.Response<ChatMessageViewedResponse> response = request.execute();
                if (!showErrorIfUnsuccess(response, false)) {
                    ChatMessageViewedResponse baseServerResponse = response.body();
                    if (baseServerResponse.isViewed()) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("quamelorError", "AppNetworkManager messageViewed", e);
            }
        }

        return false;
    }

    public boolean complaintOnUser(String commentId, String text) {
        return !TextUtils.isEmpty(commentId);
    }

    /**
     * Success needs the result "deleted". A non-2xx answer and an unexpected result both end in
     * the generic error toast, not the HTTP reason, because showErrorIfUnsuccess gets false.
     */
    public boolean deleteComment(String commentId) {
        if (!TextUtils.isEmpty(commentId)) {
            PostRequests service = retrofit.create(PostRequests.class);
            Call<BaseServerResponse> call = service.deleteComment(App.get().getUserApiKey(), commentId);
            try {
                Call<BaseServerResponse> request = call;
                retrofit2.Response<BaseServerResponse> response = request.execute();
                if (!showErrorIfUnsuccess(response, false)) {
                    BaseServerResponse baseServerResponse = response.body();
                    if (baseServerResponse != null && TextUtils.equals("deleted", baseServerResponse.getResult())) {
                        return true;
                    } else {
                        AlertHelper.toast(R.string.has_error_occurred);
                    }
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            } catch (Exception e) {
                showNetworkError(e);
                Tracer.e(e);
            }
        }

        return false;
    }

    /**
     * Creates a band from title, nick and description, then uploads its avatar when one is given.
     * It returns true only when every requested step succeeds. Creation errors map nick codes to
     * room wording through isForRoom, while avatar errors use the plain mapping. A failed avatar
     * upload returns false even though the create call succeeded.
     */
    public boolean createRoom(String title, String roomName, String aboutRoom, Bitmap loadedImage) {
        boolean isOk = false;
        try {
            String apiToken = App.get().getUserApiKey();
            String url = "https://api-v1.backend.example/red/api/bands";
            url += "?api_key=" + apiToken;
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("nick", roomName));
            params.add(new BasicNameValuePair("status", aboutRoom));
            params.add(new BasicNameValuePair("full_name", title));

            String errors = null;

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, App.get());
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();

                Room room = new JacksonFactory().createJsonParser(post).parse(Room.class);
                String bandId = null;
                if (room != null) {
                    bandId = room.getId();
                }

                // A 2xx answer without a band id leaves errors null, so the generic error text is
                // shown.
                if (!TextUtils.isEmpty(bandId)) {
                    if (loadedImage == null) {
                        isOk = true;
                    } else {
                        url = "https://api-v1.backend.example/black//api/bands/upload_avatar";
                        // The avatar upload names the new band by its id in the query string.
                        url += "?api_key=" + apiToken + "&band_id=" + bandId;

                        params = new ArrayList<NameValuePair>();

                        response = HttpUtil.post(url, params, loadedImage, "image", isLog, App.get());
                        if (response != null && response.isSuccess()) {
                            isOk = true;
                        }
                        if (!isOk) {
                            errors = gerServerErrorsMessage(response);
                        }
                    }
                }
            } else {
                errors = gerServerErrorsMessage(response, false, true);
            }
            if (!isOk) {
                if (!TextUtils.isEmpty(errors)) {
                    AlertHelper.toast(errors);
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            }
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
        }

        return isOk;
    }

    /**
     * With null input the post carries no fields; otherwise all five settings are sent as fields.
     * The server's answer is parsed and returned, or null after an error toast.
     */
    public NotificationsSettings notificationsSettings(NotificationsSettings notificationsSettingsInp){
        NotificationsSettings notificationsSettings = null;
        try {
            String url = "https://api-v1.backend.example/red/api/users/details/push_notifications.json";
            url += "?api_key=" + App.get().getUserApiKey();
            List<NameValuePair> params = null;
            if (notificationsSettingsInp != null) {
                params = new ArrayList<>();
                params.add(new BasicNameValuePair("chat_message", notificationsSettingsInp.getChatMessage()));
                params.add(new BasicNameValuePair("post_comment", notificationsSettingsInp.getPostComment()));
                params.add(new BasicNameValuePair("follow", notificationsSettingsInp.getFollow()));
                params.add(new BasicNameValuePair("post_like", notificationsSettingsInp.getPostLike()));
                params.add(new BasicNameValuePair("mention", notificationsSettingsInp.getMention()));
            }

            BaseResponse response = HttpUtil.post(url, params, null, null, isLog, getContext());
            if (response != null && response.isSuccess()) {
                String post = response.getSuccessResponse();

                notificationsSettings = new JacksonFactory().createJsonParser(post).parse(NotificationsSettings.class);
            }

            if (notificationsSettings == null) {
                // isOnlyPasswordMsgFor401 is true, so the wrong-login-password code shows the
                // invalid-password text.
                String errors = gerServerErrorsMessage(response, true, false);
                if (!TextUtils.isEmpty(errors)) {
                    AlertHelper.toast(errors);
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            }
        } catch (Exception e) {
            showNetworkError(e);
            Tracer.e(e);
        }
        return notificationsSettings;
    }

    /**
     * The password goes in a JSON body; an empty password returns false without a request. Any
     * answer that parses counts as success, and its result field is not examined.
     */
    public boolean deleteAccount(String password) {
        if (!TextUtils.isEmpty(password)) {
            try {
                String url = "https://api-v1.backend.example/red/api/users/auth/remove_user";
                url += "?api_key=" + App.get().getUserApiKey();

                RequestForAccountDeleting request = new RequestForAccountDeleting();
                request.setPassword(password);
                String jsonBody = new JacksonFactory().toString(request);

                BaseResponse response = HttpUtil.postWithJsonBody(url, jsonBody, isLog, getContext());

                BaseServerResponse serverResponse = null;
                if (response != null && response.isSuccess()) {
                    String post = response.getSuccessResponse();

                    serverResponse = new JacksonFactory().createJsonParser(post).parse(BaseServerResponse.class);
                }
                if (serverResponse == null) {
                    // The same password override as in notificationsSettings applies, so a wrong
                    // password shows the invalid-password text.
                    String errors = gerServerErrorsMessage(response, true, false);
                    if (!TextUtils.isEmpty(errors)) {
                        AlertHelper.toast(errors);
                    } else {
                        AlertHelper.toast(R.string.has_error_occurred);
                    }
                } else {
                    return true;
                }
            } catch (Exception e) {
                showNetworkError(e);
                Tracer.e(e);
            }
        }

        return false;
    }

    /**
     * The call's body type is Void, so only the HTTP status counts. Any 2xx is success, and
     * anything else toasts the generic error.
     */
    public boolean deletePost(String postId) {
        if (!TextUtils.isEmpty(postId)) {
            PostRequests service = retrofit.create(PostRequests.class);
            Call<Void> request = service.deletePost(App.get().getUserApiKey(), postId);
            try {
                retrofit2.Response<Void> response = request.execute();
                if (!showErrorIfUnsuccess(response, false)) {
                    return true;
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            } catch (Exception e) {
                showNetworkError(e);
                Tracer.e(e);
            }
        }

        return false;
    }

    /**
     * Publishes a previously uploaded image, named by imageId, as a moment. It uses the same
     * status-only success rule as deletePost.
     */
    public boolean publishMoment(String imageId) {
        if (!TextUtils.isEmpty(imageId)) {
            PostRequests service = retrofit.create(PostRequests.class);
            Call<Void> request = service.publishMoment(App.get().getUserApiKey(), imageId);
            try {
                retrofit2.Response<Void> response = request.execute();
                if (!showErrorIfUnsuccess(response, false)) {
                    return true;
                } else {
                    AlertHelper.toast(R.string.has_error_occurred);
                }
            } catch (Exception e) {
                showNetworkError(e);
                Tracer.e(e);
            }
        }

        return false;
    }

    private boolean showErrorIfUnsuccess(retrofit2.Response response, boolean isShowError) {
        return showErrorIfUnsuccess(getContext(), response, isShowError);
    }

    /**
     * Returns true when the response is not 2xx, so callers read it as "failed". The error is
     * shown only when isShowError is set, and showError also needs a non-null context.
     */
    private static boolean showErrorIfUnsuccess(Context ctx, retrofit2.Response response, boolean isShowError) {
        boolean z;
        if (response.isSuccess()) {
            z = false;
        } else {
            if (isShowError) {
                showError(ctx, response);
            }
            z = true;
        }

        return z;
    }

    private void showError(retrofit2.Response response) {
        showError(getContext(), response);
    }

    /**
     * Uses the HTTP reason phrase as the toast text and falls back to a generic server error when
     * it is empty. The response body is not read.
     */
    private static void showError(Context ctx, retrofit2.Response response) {
        if (ctx != null) {
            String message = response.message();
            if (TextUtils.isEmpty(message)) {
                AlertHelper.toast(R.string.server_error_in_update);
            } else {
                AlertHelper.toast(message);
            }
        }
    }

    private void showNetworkError(Exception e) {
        showNetworkError(getContext(), e);
    }

    /**
     * Toasts a generic network error. When an exception is given, it also logs the exception text
     * and its full stack trace, one frame per line, under quamelorHTTPDebug. A null context skips
     * everything, including the toast.
     */
    private static void showNetworkError(Context ctx, Exception e) {
        if (ctx != null) {
            Tracer.config().depth(100).print();
            AlertHelper.toast(R.string.network_error_in_update);
            if (e != null) {
                StringBuilder msg = new StringBuilder();
                msg.append("error: ");
                msg.append(e.toString());
                msg.append("\n");
                StackTraceElement[] trace = e.getStackTrace();
                if (trace != null) {
                    for (StackTraceElement el : trace) {
                        msg.append(el.toString());
                        msg.append("\n");
                    }
                }
                Tracer.print();
                String errorMsg = msg.toString();
                Log.e("quamelorHTTPDebug", errorMsg);
            }
        }
    }
}
