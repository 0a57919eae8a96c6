/*
 * Singleton that keeps the signed-in session and the data last fetched from the shop's server, and
 * makes every server call through one Retrofit ApiService. init must run first: it restores
 * session values from the private SharedPreferences file "com.talritor.sm", builds an OkHttp
 * client with a logging and an impersonation interceptor, and creates the API. Each load method
 * enqueues a call with the stored auth token, stores the decoded result in a field, and reports
 * success to a ValueListener with code 200; the getters then read those fields. Session changes
 * (login, codes, push token, sound, dialog flag) are written back to the same preferences file.
 * Messages and purchases are paged lists guarded by a 30-second throttle and an in-flight flag per
 * list.
 */
package com.talritor.sm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.talritor.sm.models.AcceptOfferResponse;
import com.talritor.sm.models.AuthorisationKeyResponse;
import com.talritor.sm.models.CodeResponse;
import com.talritor.sm.models.EmptyResponse;
import com.talritor.sm.models.FinancesResponse;
import com.talritor.sm.models.LoginResponse;
import com.talritor.sm.models.MessagePayloadResponse;
import com.talritor.sm.models.MessageResponse;
import com.talritor.sm.models.OfferInfoResponse;
import com.talritor.sm.models.OrderInStockResponse;
import com.talritor.sm.models.OrderResponse;
import com.talritor.sm.models.PurchaseInfoResponse;
import com.talritor.sm.models.PurchaseResponse;
import com.talritor.sm.models.PushSoundResponse;
import com.talritor.sm.models.QuestionResponse;
import com.talritor.sm.models.SMMessage;
import com.talritor.sm.models.SendingIntervalResponse;
import com.talritor.sm.models.SubscriptionResponse;
import com.talritor.sm.models.SupportResponse;
import com.talritor.sm.models.VibrationStatusResponse;
import com.talritor.sm.models.WarehouseResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.api.ApiCallback;
import app.api.ApiService;
import app.api.ValueListener;
import app.model.Building;
import app.model.Floor;
import app.model.OfferInfo;
import app.model.Section;
import app.model.SendingInterval;
import okhttp3.Response;
import okhttp3.Interceptor;

/**
 * Only one instance exists, created eagerly behind a private constructor; its fields are plain,
 * unsynchronized state that the Retrofit callbacks below read and write.
 */
public class DataRepository {
    /**
     * Set in init from the application; every analytics call and login, clearSession and clearData
     * dereference it, so they need init to have run.
     */
    private FirebaseAnalytics analytics;

    /**
     * Stores the caller's list object itself, so later edits the caller makes to it are what
     * saveSubscriptions sends.
     */
    void setSubscriptions(List<SubscriptionResponse> subscriptions) {
        subscriptions_ = subscriptions;
    }

    /**
     * Created when the class loads; it stays unusable for network or preference work until init
     * supplies a context and builds api.
     */
    private static final DataRepository instance = new DataRepository();
    /**
     * Null until init; every load and save method calls it directly.
     */
    private ApiService api;

    /**
     * getMessages and getPurchases return these very lists, and loadMessages changes them in
     * place, so a caller holding one sees each new page; the last element may be a "load more"
     * placeholder of type -1.
     */
    private final ArrayList<SMMessage> messages = new ArrayList<>();
    private final ArrayList<SMMessage> purchases = new ArrayList<>();
    private Context context = null;
    /**
     * Starting at the epoch makes the first load of each list older than the 30-second throttle
     * window, so it always goes to the server.
     */
    private Date messagesFetchedAt = new Date(0);
    private Date purchasesFetchedAt = new Date(0);
    /**
     * A null authToken means signed out; loadMessages and sendPushToken check for it, while the
     * other calls pass it to the API as it is.
     */
    private String authToken, accountNumber, accountId, pushToken, lastCode;
    /**
     * Read by impersonationInterceptor on every request, so a change from login or init applies to
     * the next call without rebuilding the client.
     */
    private boolean impersonating;
    private boolean pushDialog;

    boolean getPushDialog() {
        return pushDialog;
    }

    boolean getVibration() {
        return vibration_;
    }

    /**
     * One flag per list: while a fetch of that kind is running, a further loadMessages of the same
     * kind answers its listener at once with 200 and sends nothing.
     */
    private boolean isMessagesQueryInFlight = false;
    private boolean isPurchasesQueryInFlight = false;
    private OfferInfo offerInfo;
    /**
     * accountBalance is written by loadFinances and also by loadOfferInfo when the offer response
     * carries a balance.
     */
    private float accountBalance, offersAmount;
    private Building warehouseStock;
    private SendingInterval sendingInterval;
    /**
     * Null until loadSubscriptions or setSubscriptions; saveSubscriptions iterates it, so one of
     * those must come first.
     */
    private List<SubscriptionResponse> subscriptions_ = null;
    /**
     * Holds a sound URI as a string, or the marker "no sound" that getPushSoundUri maps to null.
     */
    private String pushSound;
    private boolean vibration_;
    private WarehouseResponse warehouse;
    private Floor purchaseInfo;
    private List<SupportResponse> supportMessages;
    private QuestionResponse question;

    /**
     * Reflects the outcome loadMessages last reported to a listener: false after an error, true
     * after success or a skipped fetch.
     */
    boolean isReady() {
        return ready_;
    }

    /**
     * Starts true; only loadMessages changes it, and mostly only when a listener was passed.
     */
    private boolean ready_ = true;

    /**
     * Defaults apply until init overwrites pushSound from preferences; vibration_ is not
     * persisted, so it stays true until loadVibrationStatus or setVibration.
     */
    private DataRepository() {
        pushSound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        vibration_ = true;
    }

    // adds the impersonation header when the session is impersonated
    private Response impersonationInterceptor(Interceptor.Chain chain) throws IOException {
        // The request is rebuilt with the extra header only when the flag is set at the moment the
        // request passes; otherwise the original request goes on untouched.
        return chain.proceed(impersonating ? chain.request().newBuilder().addHeader("HTTP_X_IMPERSONATING", "true").build() : chain.request());
    }

    /**
     * Sends only when both a session token and a push token are known; login and setPushToken both
     * call it, so whichever of the two arrives second triggers the registration.
     */
    private void sendPushToken() {
        if (authToken_() == null) return;
        if (pushToken == null) return;
        Log.i("com.talritor.sm", String.format("send push token %s", pushToken));

        // On success the handler records in preferences which token and which app version code
        // were last registered; failures are only logged and nothing is retried here.
        api.registerDeviceToken(authToken_(), 2, pushToken).enqueue(new ApiCallback<EmptyResponse>() {
            @Override
            public void onFailure(retrofit2.Call<EmptyResponse> call, Throwable error) {
                Log.e("com.talritor.sm", "token send error", error);
            }

            @Override
            public void onSuccess(EmptyResponse response) {
                // Needs context from init; if it is null when the callback runs, this line throws.
                final SharedPreferences.Editor editor = context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit();
                editor.putString("push_token", pushToken);
                editor.putInt("version", getAppVersionCode(context));
                editor.apply();
                Log.i("com.talritor.sm", "token send success");
            }
        });
    }

    /**
     * Reads versionCode of this package; a missing package or a null context ends in a
     * RuntimeException, which here would surface inside the success callback of sendPushToken.
     */
    private static int getAppVersionCode(Context context) {
        final int versionCode;
        try {
            final String packageName = context.getPackageName();
            versionCode = context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionCode;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        return versionCode;
    }

    /**
     * A failed task is ignored without a log line; only a successful one subscribes to the topic
     * "all" and stores and sends the token.
     */
    private void onPushTokenResult(com.google.android.gms.tasks.Task<String> task) {
        if (task.isSuccessful()) {
            try {
                // getResult can throw RuntimeExecutionException, caught below, in which case the
                // token is neither stored nor sent.
                String token = task.getResult();
                Log.i("com.talritor.sm", "Refreshed token: " + token);
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                setPushToken(token);
            } catch (com.google.android.gms.tasks.RuntimeExecutionException e) {
                Log.w("com.talritor.sm", "Unable to acquire push token");
            }
        }
    }

    // forwards HTTP log lines to logcat
    static class HttpLogger implements okhttp3.logging.HttpLoggingInterceptor.Logger {
        @Override
        public void log(String message) {
            // Uses warn level, so the HTTP lines stay visible even when lower log levels are
            // filtered.
            Log.w("com.talritor.sm", message);
        }
    }

    public static DataRepository getInstance() {
        return instance;
    }

    /**
     * When a listener is given, it gets exactly one onEvent for each call: 200 when not signed in,
     * when throttled, when the same list is already loading, or on success; the HTTP code or 503
     * on failure; 900 when a date fails to parse. after pages backwards by message id,
     * bypass_interval skips the 30-second throttle, is_purchases picks the endpoint and list, and
     * replace empties the list before the new page is added.
     */
    void loadMessages(long after, final boolean bypass_interval, final boolean is_purchases, final boolean replace, final ValueListener listener) {
        // Without a session this counts as success with no data, so screens can finish their
        // loading state.
        if (authToken_() == null) {
            Log.i("com.talritor.sm", "Not logged in yet");
            if (listener != null) {
                listener.onEvent(200, null);
                ready_ = true;
            }
            return;
        }

        final Date now = new Date();
        // Example: messages last fetched at t=100000 ms and called again at t=120000 ms gives
        // 20000 < 30000, so without bypass_interval the call is skipped; at t=131000 ms it would
        // go through.
        if (!bypass_interval && ((!is_purchases && (now.getTime() - messagesFetchedAt.getTime()) < 30000) || (is_purchases && (now.getTime() - purchasesFetchedAt.getTime()) < 30000))) {
            Log.i("com.talritor.sm", "repeat fetching timeout");
            if (listener != null) {
                listener.onEvent(200, null);
                ready_ = true;
            }
            return;
        }

        // The flag is raised before the request and lowered in every callback branch (failure,
        // parse error, success), or this list could never load again.
        if (is_purchases) {
            if (isPurchasesQueryInFlight) {
                if (listener != null) {
                    listener.onEvent(200, null);
                    ready_ = true;
                }
                return;
            }
            isPurchasesQueryInFlight = true;
        } else {
            if (isMessagesQueryInFlight) {
                if (listener != null) {
                    listener.onEvent(200, null);
                    ready_ = true;
                }
                return;
            }
            isMessagesQueryInFlight = true;
        }

        // A forced refresh marks the repository ready before the answer comes; a failure later
        // sets it false again if a listener was given.
        if (bypass_interval) {
            ready_ = true;
        }

        // Example paths: after=0 for messages gives "/v2/messages/", after=1234 for purchases
        // gives "/v2/purchases/1234"; the page size sent is 25.
        api.getMessages(authToken_(), String.format("%s%s", is_purchases ? "/v2/purchases/" : "/v2/messages/", after > 0 ? String.valueOf(after) : ""), 25)
                .enqueue(new ApiCallback<List<MessageResponse>>() {

                    @Override
                    public void onFailure(retrofit2.Call<List<MessageResponse>> call, Throwable error) {
                        Log.w("com.talritor.sm", "loadMessage", error);
                        // The fetched time is left alone on failure, so the next normal call is
                        // not throttled and retries at once.
                        if (is_purchases) {
                            isPurchasesQueryInFlight = false;
                        } else {
                            isMessagesQueryInFlight = false;
                        }
                        if (listener != null) {
                            // The code is taken from retrofit2.HttpException errors; any other failure is reported
                            // as 503.
                            listener.onEvent(error instanceof retrofit2.HttpException ? ((retrofit2.HttpException) error).code() : 503, context.getString(R.string.messages_error));
                            ready_ = false;
                        }
                    }

                    @Override
                    public void onSuccess(List<MessageResponse> response) {
                        final Date now = new Date();
                        // last starts at now and falls to the earliest received date in the page;
                        // lastId falls to the smallest id; both feed the placeholder added below.
                        Date last = now;
                        Log.i("com.talritor.sm", String.format("loaded %d %s", response.size(), is_purchases ? "purchases" : "messages"));
                        final ArrayList<SMMessage> newMessages = new ArrayList<>(25);
                        long lastId = Long.MAX_VALUE;
                        // No zone in the pattern, so received times are read in the device's
                        // default time zone; the formatter is created per response because
                        // SimpleDateFormat is not thread-safe.
                        DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            for (int i = 0; i < response.size(); i++) {
                                final MessageResponse m = response.get(i);
                                final long id_number = m.id;
                                final MessagePayloadResponse p = m.payload;
                                // A received value that does not match the pattern throws
                                // ParseException, which abandons the whole page: nothing from it
                                // reaches the list.
                                final Date dateTime = f.parse(m.received);
                                final int type = m.type;
                                SMMessage msg = new SMMessage();
                                msg.messageId = id_number;
                                msg.received = dateTime;
                                msg.type = type;
                                msg.is_purchase = is_purchases;

                                // linkId keeps its SMMessage default when the payload has no num.
                                if (p.num != null) msg.linkId = p.num;

                                msg.text = p.text;

                                if (dateTime != null && dateTime.compareTo(last) < 0) {
                                    last = dateTime;
                                }

                                // Tracks the lowest id because pages run from newer to older ids,
                                // and the lowest one is where the next page starts.
                                if (lastId > id_number) {
                                    lastId = id_number;
                                }
                                newMessages.add(msg);
                            }
                        } catch (ParseException e) {
                            // Parse errors are reported with the local code 900; the list and its
                            // fetched time stay as they were.
                            Log.i("com.talritor.sm", "JSON parsing error");
                            if (is_purchases) {
                                isPurchasesQueryInFlight = false;
                            } else {
                                isMessagesQueryInFlight = false;
                            }
                            if (listener != null) {
                                listener.onEvent(900, context.getString(R.string.messages_error));
                                ready_ = false;
                            }
                            return;
                        }

                        final ArrayList<SMMessage> localMessages = is_purchases ? purchases : messages;
                        // The placeholder is dropped before appending, so a following page lands
                        // after the real rows; only the last element is checked, as that is the
                        // only place one is added.
                        if (localMessages.size() > 0) {
                            // remove 'load more' placeholder
                            SMMessage p = localMessages.get(localMessages.size() - 1);
                            if (p != null) {
                                if (p.type == -1) {
                                    localMessages.remove(localMessages.size() - 1);
                                }
                            }
                        }
                        // Clearing happens after the placeholder check, so replace leaves only the
                        // new page and possibly a fresh placeholder.
                        if (replace) {
                            localMessages.clear();
                        }
                        localMessages.addAll(newMessages);
                        // A full page of 25 suggests more are left. Example: a page with ids 125
                        // down to 101 gets a placeholder with id 101, which the list can pass back
                        // as after to request "/v2/messages/101". A smallest id of 2147483647 or
                        // more gets no placeholder.
                        if (response.size() == 25 && lastId < Integer.MAX_VALUE) {
                            // may be more left; add 'load more' placeholder
                            SMMessage p = new SMMessage();
                            p.messageId = lastId;
                            p.type = -1;
                            p.received = last;
                            p.text = "";
                            p.is_purchase = is_purchases;

                            localMessages.add(p);
                        }
                        // The fetched time is set only on success, which starts the next 30-second
                        // throttle window.
                        if (is_purchases) {
                            isPurchasesQueryInFlight = false;
                            purchasesFetchedAt = new Date();
                        } else {
                            isMessagesQueryInFlight = false;
                            messagesFetchedAt = new Date();
                        }

                        if (listener != null) {
                            // ready_ is updated before the event so that a listener reading
                            // isReady sees true.
                            ready_ = true;
                            listener.onEvent(200, null);
                        }

                    }
                });
    }

    /**
     * The path uses Locale.US so the id is always formatted with ASCII digits, e.g. 7 gives
     * "/question/7"; the whole response is kept for getQuestion. The error message and listener go
     * to com.talritor.sm.ApiCallback, and only the success path is written here, as in the methods
     * that follow.
     */
    public void loadQuestionAnswers(int question_id, final ValueListener listener) {
        Log.i("com.talritor.sm", "load question answers for id " + question_id);
        api.getQuestion(authToken_(), String.format(Locale.US, "/question/%d", question_id))
                .enqueue(new com.talritor.sm.ApiCallback<QuestionResponse>(context.getString(R.string.get_question_answers_error), listener) {
                    @Override
                    public void onSuccess(QuestionResponse q) {
                        question = q;
                        listener.onEvent(200, null);
                    }
                });
    }

    /**
     * Builds a new SendingInterval from start_sending and end_sending, replacing any interval set
     * locally through setSendingInterval.
     */
    void loadSendingInterval(final ValueListener listener) {
        Log.i("com.talritor.sm", "get sending interval");
        api.getSendingInterval(authToken_())
                .enqueue(new com.talritor.sm.ApiCallback<SendingIntervalResponse>(context.getString(R.string.load_interval_error), listener) {
                    @Override
                    public void onSuccess(SendingIntervalResponse interval) {
                        sendingInterval = new SendingInterval();
                        sendingInterval.start = interval.start_sending;
                        sendingInterval.end = interval.end_sending;
                        Log.i("com.talritor.sm", String.format("got interval %d - %d", sendingInterval.start, sendingInterval.end));
                        listener.onEvent(200, null);
                    }
                });
    }

    void loadSubscriptions(final ValueListener listener) {
        Log.i("com.talritor.sm", "get subscriptions");
        api.getSubscriptions(authToken_())
                .enqueue(new com.talritor.sm.ApiCallback<List<SubscriptionResponse>>(context.getString(R.string.load_subscriptions_error), listener) {
                    @Override
                    public void onSuccess(List<SubscriptionResponse> response) {
                        // Copies the response into a new list, so a later setSubscriptions or
                        // reload replaces the reference rather than mixing entries.
                        subscriptions_ = new ArrayList<>();
                        subscriptions_.addAll(response);
                        listener.onEvent(200, null);
                    }
                });
    }

    public void loadSupportMessages(int support_category_id, final ValueListener listener) {
        Log.i("com.talritor.sm", "load support messages for id " + support_category_id);
        api.getSupportMessages(authToken_(), String.format(Locale.US, "/support/%d", support_category_id))
                .enqueue(new com.talritor.sm.ApiCallback<List<SupportResponse>>(context.getString(R.string.get_support_messages_error), listener) {
                    @Override
                    public void onSuccess(List<SupportResponse> response) {
                        // Keeps the server's list object itself for getSupportMessages.
                        supportMessages = response;
                        listener.onEvent(200, null);
                    }
                });
    }

    /**
     * Sends the credentials with the fixed value "2" and the device's ANDROID_ID. On success a
     * different username from the stored accountId drops the last code and both message lists,
     * keeping the push token; then the new session is stored in memory and preferences, the push
     * token is registered, and analytics gets the account number as user id.
     */
    void login(final String username, String password, final ValueListener listener) {
        Log.i("com.talritor.sm", String.format("login with %s", username));
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("com.talritor.sm", String.format("android id is %s", id));
        api.login(username, password, "2", id).enqueue(new com.talritor.sm.ApiCallback<LoginResponse>(context.getString(R.string.login_error), listener) {
            @Override
            public void onSuccess(LoginResponse login) {
                if (!username.equals(getAccountId())) {
                    // new account - reset session info, leave push token
                    lastCode = null;
                    final SharedPreferences.Editor e = context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit();
                    e.remove("last_code");
                    e.apply();
                    clearMessages();
                }
                accountId = username;
                String auth_token = login.auth_token;
                accountNumber = login.account_number;
                // Any is_impersonating present in the response, whatever its value, turns
                // impersonation on; only its absence turns it off.
                impersonating = login.is_impersonating != null;
                authToken = auth_token;
                final SharedPreferences.Editor editor = context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit();
                // Written through the getters right after the fields are set, so preferences hold
                // exactly the new session values.
                editor.putString("auth_token", authToken_());
                editor.putString("account_number", getAccountNumber());
                editor.putString("account_id", getAccountId());
                editor.putBoolean("is_impersonating", impersonating);
                editor.apply();
                // Now that a token exists, a push token received before sign-in gets registered.
                sendPushToken();
                analytics.setUserId(getAccountNumber());
                listener.onEvent(200, null);
            }
        });
    }

    /**
     * Passes the current push token with the logout call; the local session is cleared only after
     * the server accepts it.
     */
    void logout(final ValueListener listener) {
        Log.i("com.talritor.sm", "logout");
        api.logout(authToken_(), pushToken).enqueue(new com.talritor.sm.ApiCallback<Void>(context.getString(R.string.logout_error), listener) {
            // A Void call never has a body, so its success is the status alone.
            @Override
            public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                // A 2xx status goes straight to onSuccess with null; any other status goes to the
                // base class's handling.
                if (response.isSuccessful()) onSuccess(null); else super.onResponse(call, response);
            }

            @Override
            public void onSuccess(Void response) {
                clearSession();
                listener.onEvent(200, null);
            }
        });
    }

    void savePushSound(final ValueListener listener) {
        Log.i("com.talritor.sm", "save push sound");
        // Sends whatever pushSound holds at call time, which can be the "no sound" marker set by
        // setPushSound.
        api.updatePushSound(authToken_(), pushSound).enqueue(new com.talritor.sm.ApiCallback<EmptyResponse>(context.getString(R.string.save_push_sound_error), listener) {
            @Override
            public void onSuccess(EmptyResponse models) {
                listener.onEvent(200, null);
            }
        });
    }

    void saveSendingInterval(final ValueListener listener) {
        Log.i("com.talritor.sm", "save sending interval");
        // The interval must be loaded or set first.
        api.updateNotifications(authToken_(), getSendingInterval().start, getSendingInterval().end)
                .enqueue(new com.talritor.sm.ApiCallback<EmptyResponse>(context.getString(R.string.save_interval_error), listener) {
                    @Override
                    public void onSuccess(EmptyResponse models) {
                        listener.onEvent(200, null);
                    }
                });
    }

    /**
     * Sends the ids whose status is 1, comma-joined in list order. Example: ids 4, 7, 9 with
     * statuses 1, 0, 1 give "4,9"; with none enabled an empty string is sent.
     */
    void saveSubscriptions(final ValueListener listener) {
        Log.i("com.talritor.sm", "save subscriptions");
        StringBuilder subscriptions = new StringBuilder();
        for (int i = 0; i < subscriptions_.size(); i++) {
            final SubscriptionResponse s = subscriptions_.get(i);
            if (s.status == 1) {
                if (subscriptions.length() > 0) subscriptions.append(",");
                subscriptions.append(s.id);
            }
        }
        api.updateSubscriptions(authToken_(), subscriptions.toString())
                .enqueue(new com.talritor.sm.ApiCallback<EmptyResponse>(context.getString(R.string.save_subscriptions_error), listener) {
                    @Override
                    public void onSuccess(EmptyResponse models) {
                        listener.onEvent(200, null);
                    }
                });
    }

    void saveVibrationStatus(final ValueListener listener) {
        Log.i("com.talritor.sm", "save vibration status");
        // The boolean goes to the server as 1 for on and 0 for off, the same encoding
        // loadVibrationStatus reads back.
        api.updateVibration(authToken_(), vibration_ ? 1 : 0)
                .enqueue(new com.talritor.sm.ApiCallback<EmptyResponse>(context.getString(R.string.save_vibration_error), listener) {
                    @Override
                    public void onSuccess(EmptyResponse models) {
                        listener.onEvent(200, null);
                    }
                });
    }

    /**
     * A null uri is stored as the marker "no sound"; the value is saved in preferences at once but
     * reaches the server only through savePushSound.
     */
    void setPushSound(Uri uri) {
        pushSound = uri != null ? uri.toString() : "no sound";
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit();
        editor.putString("notification_sound", pushSound);
        editor.apply();
    }

    void listenPushToken() {
        // Asynchronous: the token arrives later in onPushTokenResult, which stores it and tries to
        // register it.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onPushTokenResult);
    }

    void setPushDialog(boolean pushDialog) {
        // Kept in memory and saved under "push_dialog", which init reads back on the next start.
        this.pushDialog = pushDialog;
        context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit()
                .putBoolean("push_dialog", pushDialog)
                .apply();
    }

    /**
     * Stores the token in memory only; it is written to preferences once registration with a
     * session succeeds.
     */
    void setPushToken(String token) {
        this.pushToken = token;
        sendPushToken();
    }

    /**
     * Local change only; saveSendingInterval sends it to the server.
     */
    void setSendingInterval(SendingInterval interval) {
        sendingInterval = interval;
    }


    /**
     * Only the token is cleared in memory; account number, account id, push token and last code
     * remain. In preferences it removes the token and the record of the registered push token and
     * app version.
     */
    void clearSession() {
        authToken = null;
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit();
        editor.remove("auth_token");
        editor.remove("push_token");
        editor.remove("version");
        editor.apply();
        analytics.setUserId(null);
    }

    /**
     * Wipes everything stored: the preferences file and what the repository holds in memory.
     */
    void clearData() {
        // Removes every key in the file, including "api_url", "notification_sound" and
        // "push_dialog", then resets the identity fields and both lists; pushSound, pushDialog,
        // vibration_ and the cached offer, warehouse and finance fields keep their in-memory
        // values.
        context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit().clear().apply();
        authToken = null;
        accountNumber = null;
        accountId = null;
        pushToken = null;
        lastCode = null;
        impersonating = false;
        clearMessages();
        analytics.setUserId(null);
    }

    void clearMessages() {
        messages.clear();
        purchases.clear();
        // Emptied lists are fetched again on their next load, whoever fetched them last.
        messagesFetchedAt = new Date(0);
        purchasesFetchedAt = new Date(0);
    }

    void setVibration(boolean vibration) {
        vibration_ = vibration;
    }

    float getAccountBalance() {
        return accountBalance;
    }

    /**
     * Logs the standard select_content analytics event with the given item id and content type.
     */
    void logSelectContent(String id, String type) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Logs a screen_view event carrying only the screen name.
     */
    public void logScreenView(String screenName) {
        Bundle p = new Bundle();
        p.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, p);
    }

    /**
     * Returns the raw token, null when signed out; the load methods pass it to the API as it is.
     */
    String authToken_() {
        return authToken;
    }

    /**
     * The key is handed to the listener as the event value and is not kept by the repository.
     */
    void loadAuthorisationKey(final ValueListener listener) {
        Log.i("com.talritor.sm", "get key");
        api.getAuthKey(authToken_())
                .enqueue(new com.talritor.sm.ApiCallback<AuthorisationKeyResponse>(context.getString(R.string.authorization_key_error), listener) {
                    @Override
                    public void onSuccess(AuthorisationKeyResponse resp) {
                        String key = resp.key;
                        listener.onEvent(200, key);
                    }
                });
    }

    void loadCode(final ValueListener listener) {
        Log.i("com.talritor.sm", "get code");
        api.getCode(authToken_())
                .enqueue(new com.talritor.sm.ApiCallback<CodeResponse>(context.getString(R.string.get_code_error), listener) {
                    @Override
                    public void onSuccess(CodeResponse resp) {
                        // Kept in memory and under "last_code", so init restores it; login removes
                        // it when a different account signs in.
                        lastCode = resp.code;
                        final SharedPreferences.Editor editor = context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit();
                        editor.putString("last_code", getCode());
                        editor.apply();
                        listener.onEvent(200, null);
                    }
                });
    }

    void loadFinances(final ValueListener listener) {
        Log.i("com.talritor.sm", "get finances");
        api.getFinances(authToken_())
                .enqueue(new com.talritor.sm.ApiCallback<FinancesResponse>(context.getString(R.string.finances_error), listener) {
                    @Override
                    public void onSuccess(FinancesResponse resp) {
                        // Both totals come from one response and are replaced together.
                        accountBalance = resp.account_balance;
                        offersAmount = resp.offers_amount;
                        listener.onEvent(200, null);
                    }
                });
    }

    void acceptOffer(long offer_id, final ValueListener listener) {
        Log.i("com.talritor.sm", String.format("accept offer %d", offer_id));
        // The accept path ends in a slash, e.g. offer 42 gives "/offers/42/accept/"; the server's
        // result_code reaches the listener as a decimal string.
        api.acceptOffer(authToken_(), String.format(Locale.US, "/offers/%d/accept/", offer_id))
                .enqueue(new com.talritor.sm.ApiCallback<AcceptOfferResponse>(context.getString(R.string.accept_offer_error), listener) {
                    @Override
                    public void onSuccess(AcceptOfferResponse v) {
                        listener.onEvent(200, String.valueOf(v.result_code));
                    }
                });
    }

    String getCode() {
        return lastCode;
    }

    String getAccountId() {
        return accountId;
    }

    public List<SMMessage> getMessages() {
        return messages;
    }

    Uri getPushSoundUri() {
        return (pushSound == null || pushSound.equals("no sound")) ? null : Uri.parse(pushSound);
    }

    OfferInfo getOfferInfo() {
        return offerInfo;
    }

    void loadOfferInfo(long id, final ValueListener listener) {
        Log.i("com.talritor.sm", String.format("get info for offer %d", id));
        // Example path: offer 42 gives "/offers/42".
        api.getOfferInfo(authToken_(), String.format(Locale.US, "%s%d", "/offers/", id))
                .enqueue(new com.talritor.sm.ApiCallback<OfferInfoResponse>(context.getString(R.string.get_offer_error), listener) {
                    @Override
                    public void onSuccess(OfferInfoResponse o) {
                        // A result of 1 is answered with the local code 900 and a fixed message
                        // for the user, and offerInfo keeps its previous value.
                        if (o.result == 1) { // failure
                            listener.onEvent(900, "Этот оффер больше не действует, возможно он был отменен или товара нет в наличии");
                        } else {
                            offerInfo = new OfferInfo();
                            offerInfo.purchaseTitle = o.purchase_title;
                            offerInfo.offerDate = o.offer_date;
                            // accept_date is copied only when present; otherwise acceptDate keeps
                            // whatever a new OfferInfo starts with.
                            if (o.accept_date != null) offerInfo.acceptDate = o.accept_date;
                            offerInfo.org = o.org;
                            offerInfo.price = o.price;
                            offerInfo.comission = o.comission;
                            offerInfo.totalPrice = o.total_price;
                            // The offer response may carry the account balance; when it does, it
                            // overwrites the one from loadFinances.
                            if (o.account_balance != null) {
                                accountBalance = o.account_balance;
                            }
                            // o.order must be present; each order line becomes a Section whose
                            // code is the offer's purchase title.
                            offerInfo.sections = new ArrayList<>(o.order.size());
                            for (OrderResponse s : o.order) {
                                Section section = new Section();
                                section.name = s.title;
                                section.code = offerInfo.purchaseTitle;
                                section.quantity = s.quant;
                                section.price = s.price;
                                section.comission = s.comission;
                                section.totalPrice = s.total_price;
                                section.shelves.addAll(s.parameters);
                                offerInfo.sections.add(section);
                            }
                            listener.onEvent(200, null);
                        }
                    }
                });
    }

    float getOffersAmount() {
        return offersAmount;
    }

    Building getWarehouseStock() {
        return warehouseStock;
    }

    void loadOrdersInStock(final ValueListener listener) {
        Log.i("com.talritor.sm", "get info for orders in stock");
        api.getOrdersInStock(authToken_())
                .enqueue(new com.talritor.sm.ApiCallback<OrderInStockResponse>(context.getString(R.string.order_in_stock_error), listener) {
                    @Override
                    public void onSuccess(OrderInStockResponse o) {
                        // Replaces warehouseStock with a fresh Building: one Floor per purchase,
                        // one Section per order line, each section's code set to its floor's title
                        // and its date copied from the line.
                        warehouseStock = new Building();
                        warehouseStock.id = o.warehouse_id;
                        warehouseStock.floors = new ArrayList<>(o.purchases.size());
                        for (PurchaseResponse p : o.purchases) {
                            Floor floor = new Floor();
                            floor.title = p.purchase_title;
                            for (OrderResponse r : p.order) {
                                Section section = new Section();
                                section.name = r.title;
                                section.code = floor.title;
                                section.quantity = r.quant;
                                section.price = r.price;
                                section.comission = r.comission;
                                section.totalPrice = r.total_price;
                                section.date = r.date;
                                section.shelves.addAll(r.parameters);
                                floor.sections.add(section);
                            }
                            warehouseStock.floors.add(floor);
                        }
                        listener.onEvent(200, null);
                    }
                });
    }

    Floor getPurchaseInfo() {
        return purchaseInfo;
    }

    void loadPurchaseInfo(long purchase_id, final ValueListener listener) {
        Log.i("com.talritor.sm", String.format("get info for purchase %d", purchase_id));
        // Example path: purchase 15 gives "/purchases/15"; each success replaces purchaseInfo with
        // a new Floor.
        api.getPurchaseInfo(authToken_(), String.format(Locale.US, "%s%d", "/purchases/", purchase_id))
                .enqueue(new com.talritor.sm.ApiCallback<PurchaseInfoResponse>(context.getString(R.string.purchase_info_error), listener) {
                    @Override
                    public void onSuccess(PurchaseInfoResponse p) {
                        purchaseInfo = new Floor();
                        purchaseInfo.title = p.title;
                        purchaseInfo.category = p.category;
                        purchaseInfo.opened = p.opened;
                        purchaseInfo.stop = p.stop;
                        purchaseInfo.org = p.org;
                        purchaseInfo.comission = p.comission;
                        purchaseInfo.description = p.description;
                        purchaseInfo.discussionLink = p.discussion_link;
                        listener.onEvent(200, null);
                    }
                });
    }

    public List<SMMessage> getPurchases() {
        return purchases;
    }

    /**
     * The loaded sound replaces pushSound in memory only; unlike setPushSound, it is not written
     * to preferences, so after a restart init uses the saved value again.
     */
    void loadPushSound(final ValueListener listener) {
        Log.i("com.talritor.sm", "get push sound");
        api.getPushSound(authToken_())
                .enqueue(new com.talritor.sm.ApiCallback<PushSoundResponse>(context.getString(R.string.get_push_sound_error), listener) {
                    @Override
                    public void onSuccess(PushSoundResponse response) {
                        pushSound = response.sound;
                        Log.i("com.talritor.sm", String.format("got %s", pushSound));
                        listener.onEvent(200, null);
                    }
                });
    }

    public QuestionResponse getQuestion() {
        return question;
    }

    SendingInterval getSendingInterval() {
        return sendingInterval;
    }

    List<SubscriptionResponse> getSubscriptions() {
        return subscriptions_;
    }

    public List<SupportResponse> getSupportMessages() {
        return supportMessages;
    }

    void loadVibrationStatus(ValueListener listener) {
        Log.i("com.talritor.sm", "get vibration status");
        api.getVibrationStatus(authToken_())
                .enqueue(new com.talritor.sm.ApiCallback<VibrationStatusResponse>(context.getString(R.string.get_vibration_error), listener) {
                    @Override
                    public void onSuccess(VibrationStatusResponse response) {
                        // Only status 1 means on; any other value turns vibration off.
                        vibration_ = (response.status == 1);
                        listener.onEvent(200, null);
                    }
                });
    }

    WarehouseResponse getWarehouse() {
        return warehouse;
    }

    void loadWarehouse(long warehouse_id, final ValueListener listener) {
        Log.i("com.talritor.sm", String.format("get info for warehouse %d", warehouse_id));
        // Example path: warehouse 3 gives "/warehouse/3"; the response object is stored as it is
        // for getWarehouse.
        api.getWarehouse(authToken_(), String.format(Locale.US, "%s%d", "/warehouse/", warehouse_id))
                .enqueue(new com.talritor.sm.ApiCallback<WarehouseResponse>(context.getString(R.string.warehouse_info_error), listener) {
                    @Override
                    public void onSuccess(WarehouseResponse w) {
                        warehouse = w;
                        listener.onEvent(200, null);
                    }
                });
    }

    void init(Context context, SMApplication application) {
        // Keeping the application context means the singleton holds no Activity; isInitialized
        // tests this field.
        this.context = context.getApplicationContext();

        final SharedPreferences settings = context.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE);
        authToken = settings.getString("auth_token", null);
        impersonating = settings.getBoolean("is_impersonating", false);
        accountNumber = settings.getString("account_number", null);
        accountId = settings.getString("account_id", null);
        pushToken = settings.getString("push_token", null);
        lastCode = settings.getString("last_code", null);
        pushDialog = settings.getBoolean("push_dialog", false);
        // Without a saved choice, the system's default notification sound is used.
        pushSound = settings.getString("notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        analytics = application.firebaseAnalytics();
        // Restores the analytics user id from the saved account number, which is null if nobody
        // has signed in.
        analytics.setUserId(getAccountNumber());

        final okhttp3.logging.HttpLoggingInterceptor.Logger logger = new HttpLogger();
        okhttp3.logging.HttpLoggingInterceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor(logger);
        // BASIC logs the request and response lines with status and timing, without headers or
        // bodies.
        loggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BASIC);
        // Application interceptors run in the order added, so the logger sees each request before
        // the impersonation header is attached.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(this::impersonationInterceptor)
                .build();

        // The API address is a setting of the app's own preferences, with the shop's address as
        // the default.
        final String endpoint = settings.getString("api_url", "https://api2.shop.example/");
        Log.i("com.talritor.sm", String.format("Using endpoint %s", endpoint));

        // Retrofit requires the base URL to end with "/", so a custom "api_url" value must end
        // with one or building the API fails.
        api = new retrofit2.Retrofit.Builder()
                .client(client)
                .addConverterFactory(app.json.MoshiConverterFactory.create())
                .baseUrl(endpoint)
                .build()
                .create(ApiService.class);
    }

    boolean isInitialized() {
        // True once init has stored a context; it says nothing about whether a user is signed in.
        return context != null;
    }
}
