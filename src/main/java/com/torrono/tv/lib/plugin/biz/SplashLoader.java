/*
 * Replaces an activity's Resources with a SplashResources that serves a splash image, then asks a
 * server for the current splash and downloads a newer one in the background. A download becomes
 * the active splash only after its EXIF tags pass a hash check. Its MD5 and path are then stored
 * in preferences, so a new splash shows on a later launch, not the current one. The fluent setters
 * must run before showSplash, because the request and download use serverUrl, appCode and
 * downloadBase.
 */
package com.torrono.tv.lib.plugin.biz;

import android.app.Activity;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.torrono.tv.lib.plugin.biz.bean.Response;
import com.torrono.tv.lib.plugin.biz.bean.StartupBean;
import com.torrono.tv.lib.plugin.biz.bean.StartupRequest;
import com.torrono.tv.lib.plugin.biz.http.ApkDownloader;
import com.torrono.tv.lib.plugin.biz.http.PluginApiClient;
import com.torrono.tv.lib.plugin.biz.http.ResultCallback;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.reflect.Md5Utils;
import com.torrono.tv.lib.plugin.reflect.PreferenceUtils;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;

import java.io.File;
import java.io.IOException;

public class SplashLoader {

    private SplashLoader() {
    }

    public static SplashLoader create() {
        return new SplashLoader();
    }

    private String serverUrl;
    private String appCode;
    private String downloadBase;

    /**
     * Accepts the image only when the EXIF image description equals, ignoring case, the MD5 of the
     * artist tag joined with a fixed salt. A read error or a missing description gives false. A
     * missing artist tag is hashed as the text "null", following Java string concatenation.
     */
    private boolean isSplashValid(String savePath) {
        try {
            ExifInterface exif = new ExifInterface(savePath);
            String author = exif.getAttribute(ExifInterface.TAG_ARTIST);
            String description = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
            if (description != null && description.equalsIgnoreCase(Md5Utils.md5(author + "placeholder-salt"))) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public SplashLoader setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public SplashLoader setAppCode(String appCode) {
        this.appCode = appCode;
        return this;
    }

    public void showSplash(Activity activity, int splashId) {
        // isEnabled always returns false, so at present showSplash returns here and none of the
        // steps below run.
        if (!isEnabled()) {
            return;
        }

        //1.设置启动页时，立即生效的splash,短时间用old值
        Resources res = activity.getResources();
        final SplashResources splashRes = new SplashResources(activity.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        splashRes.setSplashId(splashId);
        splashRes.setSplashPath(PreferenceUtils.getStringPref(activity, "splashPath", ""));
        Class<?> clz = ReflectUtils.loadClass("android.view.ContextThemeWrapper");
        // Overwrites the private mResources field that ContextThemeWrapper keeps, so the
        // activity's later resource lookups go through splashRes. The saved path may be empty when
        // no splash has been accepted yet.
        ReflectUtils.setFieldValue(clz, "mResources", activity, splashRes);

        //2.尝试更新splash
        PluginApiClient client = PluginApiClient.create(serverUrl);
        StartupRequest request = new StartupRequest(appCode);
        client.validStartup(request, new ResultCallback<Response<StartupBean>>() {
            @Override
            public void onSuccess(Response<StartupBean> result) {
                String url = result.getData().getImageUrl();
                String mdInfo = PreferenceUtils.getStringPref(activity, "splashMD5", "");
                // The stored MD5 is compared with endsWith, not equality. A download starts only
                // for a non-empty URL whose MD5 differs from the last accepted one.
                if (!TextUtils.isEmpty(url) && !mdInfo.endsWith(Md5Utils.md5(url))) {
                    // The file name is the text after the last slash, e.g. "img/s1.jpg" gives
                    // "s1.jpg". A URL without a slash is used whole, because lastIndexOf returns
                    // -1.
                    String name = url.substring(url.lastIndexOf("/") + 1);
                    String savePath = activity.getFilesDir().getAbsolutePath() + File.separator + name;
                    final ApkDownloader downloader = ApkDownloader.create();
                    // The server returns a relative path, and downloadBase is prefixed to it. A
                    // null downloadBase would be joined as the text "null".
                    downloader.setUrl(downloadBase + url);
                    downloader.setSavePath(savePath);
                    downloader.setListener(new ApkDownloader.DownloadListener() {
                        @Override
                        public void onSpeed(float kbPerSecond) {
                            Logger.logError("wtf", "net speed:" + kbPerSecond);
                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onComplete(String savePath) {
                            if (isSplashValid(savePath)) {
                                String oldPath = PreferenceUtils.getStringPref(activity, "splashPath", "");
                                // The previous splash file is deleted only when its path differs.
                                // A new image with the same file name overwrites it in place, so
                                // it must be kept.
                                if (!TextUtils.isEmpty(oldPath) && !oldPath.equals(savePath)) {
                                    File file = new File(oldPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }

                                PreferenceUtils.putStringPref(activity, "splashMD5", Md5Utils.md5(url));
                                PreferenceUtils.putStringPref(activity, "splashPath", savePath);
                            }
                        }

                        @Override
                        public void onError(String msg) {

                        }
                    });
                    downloader.start();
                }
                // An empty URL from the server clears both preferences, so the next launch gets an
                // empty splash path.
                if (TextUtils.isEmpty(url)) {
                    PreferenceUtils.removePref(activity, "splashMD5");
                    PreferenceUtils.removePref(activity, "splashPath");
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    public SplashLoader setDownloadBase(String downloadBase) {
        this.downloadBase = downloadBase;
        return this;
    }

    /**
     * The hard-coded false turns off the whole splash feature for every caller.
     */
    public boolean isEnabled() {
        return false;
    }
}
