/*
 * Builds a launch-end log request from host, plugin and device data plus the caller's JSON
 * payload, and sends it asynchronously through PluginApiClient. Either outcome is only logged, so
 * the caller gets no result.
 */
package com.torrono.tv.lib.plugin.biz;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torrono.tv.lib.plugin.biz.bean.PluginInfo;
import com.torrono.tv.lib.plugin.biz.bean.PluginLaunchEndLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLogBean;
import com.torrono.tv.lib.plugin.biz.bean.Response;
import com.torrono.tv.lib.plugin.biz.http.PluginApiClient;
import com.torrono.tv.lib.plugin.biz.http.ResultCallback;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.reflect.HostVersion;
import com.torrono.tv.lib.plugin.reflect.NetworkUtils;
import com.torrono.tv.lib.plugin.reflect.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionPoster {
    /**
     * Shared static id. When it is non-empty it is copied into the request; otherwise no id is
     * set.
     */
    public static String logId;

    public static void postLog(Context context, String apiServerRoot, String appCode, String channelCode, String productCode, String jsonData) {
        Logger.logInfo("ExceptionPoster", "post exception log," +logId);
        PluginLaunchEndLogRequest request = new PluginLaunchEndLogRequest();
        if (!TextUtils.isEmpty(logId)) {
            request.setId(logId);
        }
        request.setAppCode(appCode);
        request.setChannelCode(channelCode);
        request.setProductCode(productCode);
        request.setBaseVersionCode(String.valueOf(HostVersion.getVersionCode(context)));
        // -1 is sent when no "pluginInfo" preference is stored. Example: the preference is empty,
        // so the field becomes "-1".
        int pluginVersionCode = -1;
        String pluginInfo = PreferenceUtils.getStringPref(context, "pluginInfo", "");
        if (!TextUtils.isEmpty(pluginInfo)) {
            // The stored preference is parsed as PluginInfo JSON with Gson, and only its version
            // code is used.
            PluginInfo plugin = new Gson().fromJson(pluginInfo, PluginInfo.class);
            pluginVersionCode = plugin.getVersionCode();
        }
        request.setPluginVersionCode(String.valueOf(pluginVersionCode));
        request.setMac(NetworkUtils.getDeviceMacAddress(context));
        // Formats Date(0), the start of the epoch, with a millisecond pattern in the default time
        // zone. The field therefore carries a fixed instant, not the current time.
        request.setStartPluginFirstActivityTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date(0)));
        request.setJsonData(jsonData);

        // A new client is created for every post and pointed at the given server root.
        PluginApiClient client = PluginApiClient.create(apiServerRoot);
        // Runs asynchronously. postLog returns before either callback runs, and neither callback
        // retries.
        client.launchEndLog(request, new ResultCallback<Response<PluginLogBean>>() {
            @Override
            public void onError(String error) {
                Logger.logInfo("ExceptionPoster", "insert exception log error:" + error);
            }

            @Override
            public void onSuccess(Response<PluginLogBean> result) {
                Logger.logInfo("ExceptionPoster", "insert exception log completed.");
            }
        });
    }
}
