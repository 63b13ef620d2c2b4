/*
 * Builds and caches the Retrofit services used for REST calls and manages bearer tokens on them.
 * getApiService goes through one shared Retrofit whose OkHttp client adds the stored bearer to
 * requests. On a 401, that client renews the stored token, unless another thread already did, and
 * then retries the request. getAuthService uses a separate client with no interceptor or
 * authenticator, so login and refresh calls carry no bearer and never loop back into the
 * authenticator. The cached instances are built lazily under the class lock, and every path reads
 * and saves the token through PrefUtils.
 */
package com.melmevik.Serko.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.util.JsonUtils;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static final String TAG = "NetworkClient";
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER_TOKEN = "Bearer %s";
    private static Retrofit retrofitInstance;
    private static ApiService apiService;
    private static ApiService authService;
    private static final Long CONNECT_TIMEOUT = 60L;
    /**
     * The read timeout reuses the connect value, so both are 60 seconds, and changing
     * CONNECT_TIMEOUT changes both.
     */
    private static final Long READ_TIMEOUT = CONNECT_TIMEOUT;
    /**
     * Static fields initialize in order when the class loads, so these take their values from the
     * helper methods below at that point.
     */
    private static final String CLIENT_ID = getClientId();
    private static final String CLIENT_SECRET = getClientSecret();

    private static String[] baseUrls = AppApplication.getStringArrayResource(R.array.ws_endpoints_dev);


    /**
     * Both Retrofit builders below use this single resource, so the authenticated and bare
     * services always share one host.
     */
    public static String baseUrl() {
        return AppApplication.getStringResource(R.string.ws_endpoint_production);
    }


    /**
     * Both services use this converter, so every JSON body is mapped with JsonUtils.defaultGson.
     */
    @NonNull
    private static Converter.Factory createJsonConverterFactory() {
        return GsonConverterFactory.create(JsonUtils.defaultGson());
    }

    /**
     * Always applies the certificate pins and the 60-second timeouts. A null interceptor or
     * authenticator is simply not installed, which is how the bare auth client gets built.
     */
    @NonNull
    private static OkHttpClient createHttpClient(Interceptor interceptor, Authenticator authenticator) {

        // OkHttp refuses a connection to a host matching this pattern unless a certificate in its
        // chain hashes to one of these pins. Hosts that do not match the pattern are not pinned.
        CertificatePinner pinner = new CertificatePinner.Builder()
                .add("*.api-host.example", "sha256/iPxxAgwvptADoBOkilQWsSknZ6tzFca6Tx4KHblzQZE=")
                .add("*.api-host.example", "sha256/nKWcsYrc+y5I8vLf1VGByjbt+Hnasjl+9h8lNKJytoE=")
                .add("*.api-host.example", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=")
                .build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .certificatePinner(pinner)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        if (authenticator != null) {
            builder.authenticator(authenticator);
        }
        return builder.build();
    }

    /**
     * Built once under the class lock. This client is the one with the bearer interceptor and the
     * 401 authenticator, so services made from it depend on the stored token.
     */
    @NonNull
    private static synchronized Retrofit getRetrofit() {
        if (retrofitInstance == null) {
            retrofitInstance = new Retrofit.Builder()
                    .baseUrl(baseUrl())
                    .client(createHttpClient(new AuthenticationInterceptor(), new TokenAuthenticator()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(createJsonConverterFactory())
                    .build();
        }
        return retrofitInstance;
    }

    /**
     * Created from the authenticated Retrofit on the first call and reused after that.
     */
    @NonNull
    public synchronized static ApiService getApiService() {
        if (apiService == null) {
            apiService = getRetrofit().create(ApiService.class);
        }
        return apiService;
    }

    /**
     * Has its own client with neither interceptor nor authenticator, so requests leave without a
     * bearer. A 401 here is handed back to the caller instead of triggering a refresh.
     */
    @NonNull
    public synchronized static ApiService getAuthService() {
        if (authService == null) {
            authService = new Retrofit.Builder()
                    .baseUrl(baseUrl())
                    .client(createHttpClient(null, null))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(createJsonConverterFactory())
                    .build()
                    .create(ApiService.class);
        }
        return authService;
    }


    /**
     * Uses the authenticated Retrofit's converters, so bodies are parsed with the same Gson setup;
     * calling this builds that Retrofit if it does not exist yet.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public static <T> Converter<ResponseBody, T> responseBodyConverter(Type type, Annotation[] annotations) {
        return getRetrofit().responseBodyConverter(type, annotations);
    }

    /**
     * Apply with compose: the work subscribes on the IO pool and its results are delivered on the
     * Android main thread.
     */
    public static <T> ObservableTransformer<T, T> mySchedulers() {
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }


    /**
     * value holds the scope string sent to the token endpoint at login.
     */
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    enum Scope {
        SCOPE_INCHARGE("serko-incharge"),
        SCOPE_ONLINE("serko-online");

        private final String value;

        Scope(String value) {
            this.value = value;
        }
    }

    /**
     * value holds the grant type string: password for login, refresh_token when renewing.
     */
    @SuppressWarnings("WeakerAccess")
    enum GrantType {
        GRANT_TYPE_PASSWORD("password"),
        GRANT_TYPE_REFRESH("refresh_token");

        private final String value;

        GrantType(String value) {
            this.value = value;
        }
    }

    /**
     * Splits a semicolon-separated pair and returns the first entry. split always yields at least
     * one element, so index 0 exists even without a semicolon.
     */
    private static String getClientId() {
        String clientIds = "DEV_CLIENT_ID_PLACEHOLDER;PROD_CLIENT_ID_PLACEHOLDER";
        return clientIds.split("\\;", -1)[0];
    }

    /**
     * Same split as getClientId, returning the first entry of the secret pair.
     */
    private static String getClientSecret() {
        String clientSecrets = "DEV_CLIENT_SECRET_PLACEHOLDER;PROD_CLIENT_SECRET_PLACEHOLDER";
        return clientSecrets.split("\\;", -1)[0];
    }


    //region AUTHENTICATIONS
    public static Observable<Token> login(String username, String password, LoginType loginType) {
        // Uses the password grant through the bare auth service with the stored device UUID and a
        // fixed version string. LoginType.Incharge selects the first scope; any other value,
        // including null, selects the second.
        String deviceId = PrefUtils.getUUID();
        return getAuthService().login(
                CLIENT_ID,
                CLIENT_SECRET,
                "1.8.8",
                deviceId,
                GrantType.GRANT_TYPE_PASSWORD.value,
                loginType == LoginType.Incharge ? Scope.SCOPE_INCHARGE.value : Scope.SCOPE_ONLINE.value,
                username,
                password);
    }

    /***
     * This will be invoked when every time 401 Unauthorized error received
     */
    static class TokenAuthenticator implements Authenticator {

        /**
         * A request whose response chain already holds three responses gets no further retry; the
         * user is logged out instead.
         */
        private static final int MAX_REPEAT_COUNT = 3;

        @Override
        public Request authenticate(Route route, okhttp3.Response response) throws IOException {
            // With no stored token or too many attempts, or when the refresh throws
            // SecurityException, the user is logged out and null is returned, so OkHttp hands the
            // 401 to the caller. Otherwise the request is rebuilt with whatever token is stored
            // after the refresh.
            try {
                Token currentToken = PrefUtils.getToken();
                if (currentToken == null || responseCount(response) >= MAX_REPEAT_COUNT) {
                    throw new SecurityException(response.message());
                }
                refreshToken(currentToken);
            } catch (SecurityException e) {
                AppApplication.forceLogout();
                return null;
            }
            // An IOException from the refresh call is not caught and fails the call without a
            // logout. A 408 refresh response reaches this point with the old token still stored,
            // so the retry sends that token again.
            return nextRequest(route, response);
        }

        /**
         * Replaces the Authorization header on the failed request with the currently stored token.
         * A missing or empty token still sends the header, formatted as "Bearer " with nothing
         * after it.
         */
        private synchronized Request nextRequest(Route route, okhttp3.Response response) throws IOException {
            Token currentToken = PrefUtils.getToken();
            return response.request().newBuilder()
                    .header(AUTHORIZATION, String.format(BEARER_TOKEN,
                            currentToken != null && !TextUtils.isEmpty(currentToken.getAccessToken()) ?
                                    currentToken.getAccessToken() : ""))
                    .build();
        }

        /***
         * This will validate whether refreshToken is required or not
         * If token is refreshed another threads no need to update token again
         */
        private synchronized void refreshToken(@NonNull Token lastToken) throws IOException, SecurityException {
            // Synchronized, so concurrent 401s refresh one at a time. Example: threads A and B
            // both fail with a token expiring at T, and A stores a new one expiring at T2 > T. B
            // then sees T2 after T, skips the refresh and retries with A's token.
            Token currentToken = PrefUtils.getToken();
            if (currentToken != null &&
                    currentToken.getExpires().compareTo(lastToken.getExpires()) <= 0) {
                String clientId = UtilsText.chkNull(currentToken.getClientId());
                String deviceId = PrefUtils.getUUID();
                // This goes through the bare auth service, so the refresh call itself carries no
                // bearer and never reaches this authenticator. The client id comes from the stored
                // token; the secret is the fixed one.
                retrofit2.Response<Token> newTokenResponse = ApiClient.getAuthService().refreshToken(
                        clientId,
                        CLIENT_SECRET,
                        "1.8.8",
                        deviceId,
                        GrantType.GRANT_TYPE_REFRESH.value,
                        currentToken.getRefreshToken()).execute();
                // On success the new token is saved, so nextRequest uses it. On any other failure
                // except 408 the stored token is cleared and the thrown exception makes
                // authenticate log the user out.
                if (newTokenResponse.isSuccessful()) {
                    PrefUtils.saveToken(newTokenResponse.body());
                } else if (newTokenResponse.code() != 408) {
                    // 408 is Request Timeout. If it failed due to timeout, don't remove token.
                    PrefUtils.saveToken(null);
                    throw new SecurityException(newTokenResponse.message());
                }
            }
        }

        // Counts this response together with all its prior responses
        private int responseCount(okhttp3.Response response) {
            // Example: a 401 on the first attempt counts 1, the 401 on its retry counts 2, and the
            // next counts 3, which reaches MAX_REPEAT_COUNT.
            int result = 0;
            while (response != null) {
                response = response.priorResponse();
                result++;
            }
            return result;
        }
    }


    /**
     * Runs on every request of the authenticated client. It turns off caching, asks for UTF-8, and
     * adds a bearer header only when a token is stored, so calls made with no stored token go out
     * without Authorization.
     */
    static class AuthenticationInterceptor implements Interceptor {

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder()
                    .header("Cache-Control", "no-cache")
                    .header("Accept-Charset", "UTF-8");

            // The token is read on each request, so a token saved by the authenticator is picked
            // up by later calls.
            Token token = PrefUtils.getToken();
            if (token != null) {
                builder.header(AUTHORIZATION, String.format(BEARER_TOKEN,
                        !TextUtils.isEmpty(token.getAccessToken()) ? token.getAccessToken() : ""));
            }

            return chain.proceed(builder.build());
        }
    }
    //endregion

}
