/*
 * Wraps ApiService so each call runs on the RxJava io scheduler and ends in a ResultCallback. The
 * constructor builds one OkHttp client with 5-second timeouts and an interceptor that adds the
 * content type and the current token. TLS runs over either the platform trust store or, when a CA
 * certificate is given, a store holding only that certificate, plus a host check against the base
 * URL. Each API method sends its errors to handleError, which on a first 401 for a request object
 * fetches a token and re-sends that call by name. authToken is shared: the token reply writes it
 * and the interceptor reads it.
 */
package com.torrono.tv.lib.plugin.biz.http;

import android.text.TextUtils;

import com.torrono.tv.lib.plugin.biz.bean.ApkUpgradeRequest;
import com.torrono.tv.lib.plugin.biz.bean.Data;
import com.torrono.tv.lib.plugin.biz.bean.PluginDownloadStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginInstallStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLaunchEndLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLaunchStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLogBean;
import com.torrono.tv.lib.plugin.biz.bean.StartupBean;
import com.torrono.tv.lib.plugin.biz.bean.StartupRequest;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

public class PluginApiClient {
    /**
     * Kept after Retrofit is built because trustedHostVerifier accepts only hosts whose name
     * appears inside this string.
     */
    private String baseUrl;
    private ApiService apiService;
    /**
     * The Authorization value, added to each request while it is non-empty; it stays null until a
     * token reply with code 0 arrives. It is written on an io thread and read on OkHttp's threads.
     */
    private String authToken;
    /**
     * Certificate text parsed as X.509; null or empty selects the platform trust store instead.
     */
    private String caCert = null;
    /**
     * Filled as a side effect of createPinnedSocketFactory and read right after that call in the
     * constructor; it stays null if parsing fails.
     */
    private X509TrustManager pinnedTrustManager = null;
    /**
     * Holds request objects already re-sent after a 401. Weak keys let finished requests be
     * collected, and the synchronized map covers callbacks arriving on different io threads.
     * Entries match by the request's equals and hashCode.
     */
    private final Set<Object> retried = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<Object, Boolean>()));

    /**
     * Field initialisers, including defaultTrustManager and trustedHostVerifier further down, run
     * before this body, so both are ready when used here.
     */
    private PluginApiClient(String baseUrl, String caCert) {
        this.caCert = caCert;
        this.baseUrl = baseUrl;
        // The logger discards every line, so the BODY level set next produces no output.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
            }
        });
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // A call that exceeds any of these 5-second limits fails, and its error goes to
        // handleError.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()//
                .connectTimeout(5000, TimeUnit.MILLISECONDS)//
                .readTimeout(5000, TimeUnit.MILLISECONDS)//
                .writeTimeout(5000, TimeUnit.MILLISECONDS)//
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws java.io.IOException {
                        // Runs for every call, so a token stored by retryWithToken applies to the
                        // re-sent request without rebuilding the client.
                        Request original = chain.request();
                        Request.Builder requestBuilder = original.newBuilder();
                        //添加content-type
                        requestBuilder.addHeader("Content-Type", "application/json;charset=UTF-8");
                        if (!TextUtils.isEmpty(authToken)) {
                            //添加Token
                            requestBuilder.addHeader("Authorization", authToken);
                        }
                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                })
                .addInterceptor(httpLoggingInterceptor);
        // With no certificate, TLS runs over the platform trust manager; if either part is null,
        // OkHttp's default TLS setup stays.
        if (TextUtils.isEmpty(caCert)) {
            SSLSocketFactory tlsSocketFactory = createTlsSocketFactory();
            if (tlsSocketFactory != null && defaultTrustManager != null) {
                httpBuilder.sslSocketFactory(tlsSocketFactory, defaultTrustManager);
            }
        } else {
            // This call has to come before the null check on pinnedTrustManager, because it is
            // what fills that field in.
            SSLSocketFactory pinnedSocketFactory = createPinnedSocketFactory();
            if (pinnedSocketFactory != null && pinnedTrustManager != null) {
                httpBuilder.sslSocketFactory(pinnedSocketFactory, pinnedTrustManager);
            }
            // Set even when the pinned factory could not be built, so certificate mode always
            // restricts hosts.
            httpBuilder.hostnameVerifier(trustedHostVerifier);
        }
        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit rejects a base URL whose path does not end in '/', and the relative paths in
        // ApiService resolve against it.
        builder.baseUrl(baseUrl);
        builder.client(httpBuilder.build());
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        Retrofit retrofit = builder.build();
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * Fetches a token, stores it when the reply code is 0, then repeats the failed call by name
     * with the same params and callback. The repeat happens even for a nonzero code, in which case
     * it goes out with the old token or none.
     */
    private void retryWithToken(String method, Object params, ResultCallback callback) {
        apiService.token().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new DisposableObserver<com.torrono.tv.lib.plugin.biz.bean.Response<String>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(com.torrono.tv.lib.plugin.biz.bean.Response<String> response) {
                if (response.getCode() == 0) {
                    authToken = response.getData();
                }
                // These names must match the strings each public method passes to handleError; an
                // unknown name repeats nothing, and the callback is never called.
                if ("checkApkUpgrade".equals(method)) {
                    checkApkUpgrade((ApkUpgradeRequest) params, callback);
                }
                if ("validStartup".equals(method)) {
                    validStartup((StartupRequest) params, callback);
                }
                if ("pluginDownloadStartLog".equals(method)) {
                    downloadStartLog((PluginDownloadStartLogRequest) params, callback);
                }
                if ("pluginInstallStartLog".equals(method)) {
                    installStartLog((PluginInstallStartLogRequest) params, callback);
                }
                if ("pluginLaunchStartLog".equals(method)) {
                    launchStartLog((PluginLaunchStartLogRequest) params, callback);
                }
                if ("pluginLaunchEndLog".equals(method)) {
                    launchEndLog((PluginLaunchEndLogRequest) params, callback);
                }
            }

            // A failed token request ends the original call with this error, with no further
            // retry.
            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable.getLocalizedMessage());
                }
            }
        });
    }

    private void handleError(Throwable throwable, String method, Object params, ResultCallback callback) {
        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
            // Spaces are removed before comparing, so "HTTP 401" matches "HTTP401".
            String msg = throwable.getMessage().replace(" ", "");
            // A request is sent again once with a new token; a second 401 is its error.
            if ("HTTP401".equals(msg) && retried.add(params)) {
                // The retry reuses the same callback, so the caller still gets a single final
                // result.
                retryWithToken(method, params, callback);
            } else {
                // Clearing the mark lets a later call with the same request object retry once
                // more.
                retried.remove(params);
                if (callback != null) {
                    callback.onError(throwable.getLocalizedMessage());
                }
            }
        } else if (callback != null) {
            callback.onError(throwable != null ? throwable.toString() : null);
        }
    }

    public static PluginApiClient create(String baseUrl) {
        return new PluginApiClient(baseUrl, null);
    }

    /**
     * caCert becomes the only accepted CA, and hosts must also appear in baseUrl.
     */
    public static PluginApiClient createWithCertificate(String baseUrl, String caCert) {
        return new PluginApiClient(baseUrl, caCert);
    }

    /**
     * An instance field, so each client asks the factory again; it is null if none is found.
     */
    private final X509TrustManager defaultTrustManager = systemDefaultTrustManager();

    /**
     * Takes the first X509 manager of the default factory over the system CA store; returns null
     * on failure.
     */
    private static X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if the TLS context cannot be created.
     */
    private SSLSocketFactory createTlsSocketFactory() {
        SSLSocketFactory socketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
            return new TlsSocketFactory(socketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an in-memory KeyStore with caCert as its single entry, so only chains ending in that
     * CA pass. The resulting context's factory is wrapped in TlsSocketFactory, and the method
     * returns null if any step throws.
     */
    private SSLSocketFactory createPinnedSocketFactory() {
        SSLSocketFactory socketFactory = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // getBytes uses the platform default charset; a malformed certificate throws here, and
            // null is returned.
            Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(caCert.getBytes()));

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty store that can take entries.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Keeps the first X509 manager, which OkHttp needs alongside the socket factory.
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    pinnedTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }

            // The context receives the whole trustManagers array that the X509 manager was taken
            // from.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
            return new TlsSocketFactory(socketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts a host only when baseUrl contains its name as a substring and OkHttp's standard
     * check of the certificate against that name also passes.
     */
    private final HostnameVerifier trustedHostVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (baseUrl.contains(hostname) && OkHostnameVerifier.INSTANCE.verify(hostname, session)) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Posts the upgrade check; any non-null reply goes to onSuccess, whatever its code.
     */
    public void checkApkUpgrade(ApkUpgradeRequest apkUpgradeRequest, ResultCallback resultCallback) {
        apiService.checkApkUpgrade(apkUpgradeRequest).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<com.torrono.tv.lib.plugin.biz.bean.Response<Data>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(com.torrono.tv.lib.plugin.biz.bean.Response<Data> response) {
                // The reply's own code is left to the callback to judge; only transport and HTTP
                // errors reach onError.
                if (resultCallback != null && response != null) {
                    resultCallback.onSuccess(response);
                }
                if (resultCallback != null && response == null) {
                    resultCallback.onError("response is null");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // This name must match a branch in retryWithToken for a 401 to be retried.
                handleError(throwable, "checkApkUpgrade", apkUpgradeRequest, resultCallback);
            }

            // The Disposable is dropped, so the call cannot be cancelled from here.
            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

    /**
     * Follows the same flow as checkApkUpgrade; it is retried under the name
     * pluginDownloadStartLog.
     */
    public void downloadStartLog(PluginDownloadStartLogRequest pluginDownloadStartLogRequest, ResultCallback resultCallback) {
        apiService.downloadStartLog(pluginDownloadStartLogRequest).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<com.torrono.tv.lib.plugin.biz.bean.Response<PluginLogBean>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(com.torrono.tv.lib.plugin.biz.bean.Response<PluginLogBean> pluginLogBeanResponse) {
                if (resultCallback != null && pluginLogBeanResponse != null) {
                    resultCallback.onSuccess(pluginLogBeanResponse);
                }
                if (resultCallback != null && pluginLogBeanResponse == null) {
                    resultCallback.onError("response is null");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                handleError(throwable, "pluginDownloadStartLog", pluginDownloadStartLogRequest, resultCallback);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

    /**
     * Follows the same flow as checkApkUpgrade; it is retried under the name
     * pluginInstallStartLog.
     */
    public void installStartLog(PluginInstallStartLogRequest pluginInstallStartLogRequest, ResultCallback resultCallback) {
        apiService.installStartLog(pluginInstallStartLogRequest).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<com.torrono.tv.lib.plugin.biz.bean.Response<PluginLogBean>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(com.torrono.tv.lib.plugin.biz.bean.Response<PluginLogBean> pluginLogBeanResponse) {
                if (resultCallback != null && pluginLogBeanResponse != null) {
                    resultCallback.onSuccess(pluginLogBeanResponse);
                }
                if (resultCallback != null && pluginLogBeanResponse == null) {
                    resultCallback.onError("response is null");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                handleError(throwable, "pluginInstallStartLog", pluginInstallStartLogRequest, resultCallback);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

    /**
     * Follows the same flow as checkApkUpgrade; it is retried under the name pluginLaunchEndLog.
     */
    public void launchEndLog(PluginLaunchEndLogRequest pluginLaunchEndLogRequest, ResultCallback resultCallback) {
        apiService.launchEndLog(pluginLaunchEndLogRequest).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<com.torrono.tv.lib.plugin.biz.bean.Response<PluginLogBean>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(com.torrono.tv.lib.plugin.biz.bean.Response<PluginLogBean> pluginLogBeanResponse) {
                if (resultCallback != null && pluginLogBeanResponse != null) {
                    resultCallback.onSuccess(pluginLogBeanResponse);
                }
                if (resultCallback != null && pluginLogBeanResponse == null) {
                    resultCallback.onError("response is null");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                handleError(throwable, "pluginLaunchEndLog", pluginLaunchEndLogRequest, resultCallback);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }


    /**
     * Follows the same flow as checkApkUpgrade; it is retried under the name pluginLaunchStartLog.
     */
    public void launchStartLog(PluginLaunchStartLogRequest pluginLaunchStartLogRequest, ResultCallback resultCallback) {
        apiService.launchStartLog(pluginLaunchStartLogRequest).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<com.torrono.tv.lib.plugin.biz.bean.Response<PluginLogBean>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(com.torrono.tv.lib.plugin.biz.bean.Response<PluginLogBean> pluginLogBeanResponse) {
                if (resultCallback != null && pluginLogBeanResponse != null) {
                    resultCallback.onSuccess(pluginLogBeanResponse);
                }
                if (resultCallback != null && pluginLogBeanResponse == null) {
                    resultCallback.onError("response is null");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                handleError(throwable, "pluginLaunchStartLog", pluginLaunchStartLogRequest, resultCallback);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

    /**
     * Follows the same flow as checkApkUpgrade; it is retried under the name validStartup.
     */
    public void validStartup(StartupRequest startupRequest, ResultCallback resultCallback) {
        apiService.validStartup(startupRequest).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<com.torrono.tv.lib.plugin.biz.bean.Response<StartupBean>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(com.torrono.tv.lib.plugin.biz.bean.Response<StartupBean> startupBeanResponse) {
                if (resultCallback != null && startupBeanResponse != null) {
                    resultCallback.onSuccess(startupBeanResponse);
                }
                if (resultCallback != null && startupBeanResponse == null) {
                    resultCallback.onError("response is null");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                handleError(throwable, "validStartup", startupRequest, resultCallback);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

}
