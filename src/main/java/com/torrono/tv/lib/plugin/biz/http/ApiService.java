/*
 * Declares the Retrofit endpoints: each method POSTs its argument as a JSON body to a path
 * resolved against the client's base URL, and returns an RxJava Observable that emits the parsed
 * Response wrapper. Paths under gsg serve the upgrade and startup checks; paths under isg serve
 * the token request and the plugin log events.
 */
package com.torrono.tv.lib.plugin.biz.http;

import com.torrono.tv.lib.plugin.biz.bean.ApkUpgradeRequest;
import com.torrono.tv.lib.plugin.biz.bean.Data;
import com.torrono.tv.lib.plugin.biz.bean.PluginDownloadStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginInstallStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLaunchEndLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLaunchStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLogBean;
import com.torrono.tv.lib.plugin.biz.bean.Response;
import com.torrono.tv.lib.plugin.biz.bean.StartupBean;
import com.torrono.tv.lib.plugin.biz.bean.StartupRequest;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Retrofit builds the implementation at runtime from these annotations; the interceptor in
 * PluginApiClient also adds a Content-Type header to every request.
 */
public interface ApiService {

    @Headers({"Content-Type: application/json;charset=UTF-8"})
    @POST("gsg/app/check-apk-upgrade")
    Observable<Response<Data>> checkApkUpgrade(@Body ApkUpgradeRequest apkUpgradeRequest);

    @Headers({"Content-Type: application/json;charset=UTF-8"})
    @POST("isg/log/plugin/install-start")
    Observable<Response<PluginLogBean>> installStartLog(@Body PluginInstallStartLogRequest pluginInstallStartLogRequest);

    @Headers({"Content-Type: application/json;charset=UTF-8"})
    @POST("gsg/app/valid-startup")
    Observable<Response<StartupBean>> validStartup(@Body StartupRequest startupRequest);

    @Headers({"Content-Type: application/json;charset=UTF-8"})
    @POST("isg/log/plugin/download-start")
    Observable<Response<PluginLogBean>> downloadStartLog(@Body PluginDownloadStartLogRequest pluginDownloadStartLogRequest);

    /**
     * Sends no body; when the reply's code is 0, PluginApiClient stores its data string and sends
     * it as the Authorization header on later requests.
     */
    @Headers({"Content-Type: application/json;charset=UTF-8"})
    @POST("isg/token")
    Observable<Response<String>> token();

    @Headers({"Content-Type: application/json;charset=UTF-8"})
    @POST("isg/log/plugin/launch-end")
    Observable<Response<PluginLogBean>> launchEndLog(@Body PluginLaunchEndLogRequest pluginLaunchEndLogRequest);

    @Headers({"Content-Type: application/json;charset=UTF-8"})
    @POST("isg/log/plugin/launch-start")
    Observable<Response<PluginLogBean>> launchStartLog(@Body PluginLaunchStartLogRequest pluginLaunchStartLogRequest);

}
