/*
 * Runs the startup sequence that keeps a host app and its separately installed plugin up to date
 * and then starts the plugin. In local mode the plugin comes from a bundled asset; otherwise the
 * update path is driven by the server. After start(), run() registers a receiver for plugin
 * life-cycle broadcasts, then follows one of two paths. In local mode it installs the asset
 * plugin. Otherwise it checks the network, builds the API client, asks the server about a host
 * upgrade and then a plugin upgrade, downloads and installs an offered plugin, and launches it.
 * Failures on the network path fall through to the next step, so a previously installed plugin is
 * still launched. The saved "pluginInfo" preference JSON and the server-issued logId connect the
 * steps, and the chained setters must all run before start().
 */
package com.torrono.tv.lib.plugin.biz;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.torrono.tv.lib.plugin.ActivityHolder;
import com.torrono.tv.lib.plugin.PluginFlags;
import com.torrono.tv.lib.plugin.R;
import com.torrono.tv.lib.plugin.biz.bean.ApkUpgradeRequest;
import com.torrono.tv.lib.plugin.biz.bean.Data;
import com.torrono.tv.lib.plugin.biz.bean.ExceptionBean;
import com.torrono.tv.lib.plugin.biz.bean.PluginDownloadStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginInfo;
import com.torrono.tv.lib.plugin.biz.bean.PluginInstallStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLaunchEndLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLaunchStartLogRequest;
import com.torrono.tv.lib.plugin.biz.bean.PluginLogBean;
import com.torrono.tv.lib.plugin.biz.bean.Response;
import com.torrono.tv.lib.plugin.biz.dialog.ButtonClickListener;
import com.torrono.tv.lib.plugin.biz.dialog.NetworkBrokeDialog;
import com.torrono.tv.lib.plugin.biz.http.ApkDownloader;
import com.torrono.tv.lib.plugin.biz.http.PluginApiClient;
import com.torrono.tv.lib.plugin.biz.http.ResultCallback;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.log.LogcatReader;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.reflect.HostVersion;
import com.torrono.tv.lib.plugin.reflect.NetworkUtils;
import com.torrono.tv.lib.plugin.reflect.PluginFileUtils;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;
import com.torrono.tv.lib.plugin.reflect.PreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 基线更新和插件更新执行线程
 */
public class PluginLaunchThread extends Thread  {

    private static final String TAG = PluginLaunchThread.class.getSimpleName();
    /**
     * Used for preferences, package lookups, receiver registration and dialogs; run() dereferences
     * it immediately, so setContext must be called before start().
     */
    Context context;
    private String channelCode;
    private String baseUrl;
    /**
     * Built in initApiAndUpgrade; it is never built in local mode, which is why each report method
     * returns early when localMode is set.
     */
    private PluginApiClient apiClient;
    /**
     * When true, run() installs the plugin from the bundled asset, and all four report methods
     * send nothing.
     */
    private boolean localMode = false;
    /**
     * Set by the receiver on the first qualifying broadcast, so the launch-end report is sent at
     * most once per thread.
     */
    private boolean pluginLaunched = false;
    /**
     * Preference key for the per-package download flag and target name for the plugin download; a
     * plugin upgrade reply replaces it only when it carries a well-formed package name.
     */
    private String pluginPackageName;
    private Intent rawIntent;
    /**
     * When true, initApiAndUpgrade skips the host check entirely and goes straight to the plugin
     * check.
     */
    private boolean pluginUpgradeFirst = false;
    private String productCode;
    private String appCode;
    private ProgressListener progressListener;
    /**
     * Id of the current server log record, taken from the download-start or launch-start reply and
     * sent by later reports. Replies arrive asynchronously, so a report sent before the reply
     * carries an empty id.
     */
    private String logId;

    /**
     * Optional string pairs copied onto the plugin's launch intent once, then discarded by
     * launchPlugin.
     */
    private Map<String, String> extras = null;

    /**
     * Shared counter for both ticker threads; each thread adds 2 per tick until it passes 100.
     */
    int progress = 0;
    /**
     * Per-step delay of startProgressTicker: 51 steps from 0 to 100 at 160 ms take about 8.2 s.
     */
    int progressDelayMs = 160;

    /**
     * Listens for plugin life-cycle broadcasts and reports the end of a launch once the plugin's
     * Application has been created, attaching the log gathered so far.
     */
    private BroadcastReceiver launchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is ignored in these cases: a launch was already reported, the intent
            // or context is missing, or the event is not "onApplicationCreate". It is also ignored
            // when the sender's packageName equals the host's own, so only the plugin's event
            // counts.
            if (pluginLaunched || intent == null || PluginLaunchThread.this.context == null || !"onApplicationCreate".equals(intent.getStringExtra("lifeCircle")) || PluginLaunchThread.this.context.getPackageName().equals(intent.getStringExtra("packageName"))) {
                return;
            }
            pluginLaunched = true;
            Logger.logError(TAG, "插件启动onApplicationCreate,packageName:" + intent.getStringExtra("packageName") + ", className:" + intent.getStringExtra("className"));

            Logger.logInfo(TAG, "插件application启动，停止日志抓取");
            // Capture stops before Logger.read() so the uploaded log ends at the moment the plugin
            // started.
            LogcatReader.getInstance().stopLogging();

            //log post
            ExceptionBean bean = new ExceptionBean("launchSuccess", Logger.read());
            reportLaunchEnd(new Gson().toJson(bean));
            Logger.clear(); //启动成功后清空log
        }
    };

    /**
     * The constructor is private, so instances come only from here and are configured through the
     * chained setters.
     */
    public static PluginLaunchThread newInstance() {
        return new PluginLaunchThread();
    }

    /**
     * Local time at millisecond precision, sent as the event time in every report; a new formatter
     * is built per call.
     */
    private String currentTimestamp () {
        Date now = new Date();
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return outputFormat.format(now);
    }

    /**
     * 动画进度条
     */
    protected void startProgressTicker() {

        // Without a listener nothing would observe the ticks, so no thread is started.
        if (progressListener == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread and reports status 2 every progressDelayMs until progress
                // passes 100.
                while (progress <= 100) {
                    try {
                        Thread.sleep(progressDelayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progressListener.onProgress(progress, 2);
                    progress += 2;
                }
            }
        }).start();

        // Zeroes the shared counter on the calling thread; the ticker sleeps before its first
        // read, so it counts from this value.
        progress = 0;
    }

    /**
     * 动画快速完成进度剩余部分
     */
    protected void finishProgressTicker() {

        // Same counter as startProgressTicker but 30 ms per step and status 3, so a full run of 51
        // steps takes about 1.5 s.
        if (progressListener == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (progress <= 100) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progressListener.onProgress(progress, 3);
                    progress += 2;
                }
            }
        }).start();

        progress = 0;
    }

    private void showUpgradeAdvice(Response<Data> response) {

        // All four values come from the host upgrade reply; apkUrl is used whether or not the user
        // is asked.
        String strategy = response.getData().getUpdateStrategy();
        String version = response.getData().getApkVersion();
        String description = response.getData().getDescription();
        String apkUrl = response.getData().getApkUrl();

        // Only "advise" lets the user choose, via a dialog that must be shown on the main thread.
        // Any other strategy, including null, downloads the host APK right away.
        if ("advise".equals(strategy)) {
            new Handler(Looper.getMainLooper()).post(new UpgradePromptTask(this, version, description, apkUrl));
        } else {
            downloadHostApk(apkUrl);
        }
    }

    /**
     * initialize api service, then check for upgrades
     */
    private void initApiAndUpgrade() {

        // With no connection the flow stops here; the dialog blocks this thread and only exits the
        // process.
        if (!NetworkUtils.isNetworkConnected(context)) {
            Logger.logError(TAG, "network broke!");
            showNetworkBrokenDialog();
            return;
        }

        // Falls back to PluginFlags.enabled when the preference has never been written.
        boolean sslCertificate = PreferenceUtils.getBooleanPref(context, "sslCertificateEnable", PluginFlags.enabled);

        if (sslCertificate) {
            try {
                // The raw resource is read fully into memory as text and handed to the client as
                // its certificate.
                InputStream inputStream = context.getResources().openRawResource(R.raw.welcome);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int i;
                byte[] buffer = new byte[1024];
                while ((i = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, i);
                }
                String certificate = byteArrayOutputStream.toString();
                apiClient = PluginApiClient.createWithCertificate(baseUrl, certificate);
                inputStream.close();
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            apiClient = PluginApiClient.create(baseUrl);
        }

        // Host check normally comes first and falls through to the plugin check on error or when
        // no upgrade is offered.
        if (pluginUpgradeFirst) {
            checkPluginUpgrade();
        } else {
            checkHostUpgrade();
        }
    }


    private void reportLaunchEnd(String jsonString) {

        if (localMode) return;

        PluginLaunchEndLogRequest request = new PluginLaunchEndLogRequest();
        // Sends an empty id until a server reply has supplied logId.
        request.setId(TextUtils.isEmpty(logId) ? "" : logId);
        request.setAppCode(appCode);
        request.setChannelCode(channelCode);
        request.setProductCode(productCode);
        int baseVersionCode = HostVersion.getVersionCode(context);
        request.setBaseVersionCode(String.valueOf(baseVersionCode));
        String pluginInfoString = PreferenceUtils.getStringPref(context, "pluginInfo", "");
        // -1 marks "no plugin recorded yet"; otherwise the code comes from the "pluginInfo" JSON
        // written after a successful install.
        int pluginVersionCode = -1;
        if (!TextUtils.isEmpty(pluginInfoString)) {
            Gson gson = new Gson();
            PluginInfo pluginInfo = gson.fromJson(pluginInfoString, PluginInfo.class);
            pluginVersionCode = pluginInfo.getVersionCode();
        }
        request.setPluginVersionCode(String.valueOf(pluginVersionCode));
        request.setStartPluginFirstActivityTime(currentTimestamp());
        request.setMac(NetworkUtils.getDeviceMacAddress(context));

        request.setJsonData(jsonString);

        // Fire-and-forget: both outcomes are only logged and the flow never waits on them.
        apiClient.launchEndLog(request, new ResultCallback<Response<PluginLogBean>>() {
            @Override
            public void onError(String message) {
                Logger.logInfo(TAG, "insert launch end log error:" + message);
            }

            @Override
            public void onSuccess(Response<PluginLogBean> response) {
                Logger.logInfo(TAG, "insert launch end log completed.");
            }
        });
    }

    private void reportLaunchStart() {

        if (localMode) return;

        PluginLaunchStartLogRequest request = new PluginLaunchStartLogRequest();
        request.setId(TextUtils.isEmpty(logId) ? "" : logId);
        request.setAppCode(appCode);
        request.setChannelCode(channelCode);
        request.setProductCode(productCode);
        int baseVersionCode = HostVersion.getVersionCode(context);
        request.setBaseVersionCode(String.valueOf(baseVersionCode));
        String pluginInfoString = PreferenceUtils.getStringPref(context, "pluginInfo", "");
        int pluginVersionCode = -1;
        if (!TextUtils.isEmpty(pluginInfoString)) {
            Gson gson = new Gson();
            PluginInfo pluginInfo = gson.fromJson(pluginInfoString, PluginInfo.class);
            pluginVersionCode = pluginInfo.getVersionCode();
        }
        request.setPluginVersionCode(String.valueOf(pluginVersionCode));
        request.setLaunchPluginTime(currentTimestamp());
        request.setMac(NetworkUtils.getDeviceMacAddress(context));

        apiClient.launchStartLog(request, new ResultCallback<Response<PluginLogBean>>() {
            @Override
            public void onError(String message) {
                Logger.logInfo(TAG, "insert launch start log error:" + message);
            }

            @Override
            public void onSuccess(Response<PluginLogBean> response) {
                // This reply's id becomes the record that later reports and ExceptionPoster refer
                // to.
                logId = response.getData().getId();
                ExceptionPoster.logId = logId;
                Logger.logInfo(TAG, "insert launch start log completed.");
            }
        });
    }

    private void launchPlugin() {


        // Polls every 100 ms by calling itself until the plugin environment reports ready; an
        // interrupt ends the attempt without launching.
        if (!PluginRegistry.ready) {
            try {
                Logger.logError(TAG, "plugin running environment not yet prepared!");
                Thread.sleep(100);
                launchPlugin();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        String pluginInfoString = PreferenceUtils.getStringPref(context, "pluginInfo", "");
        // "pluginInfo" is written only after a successful plugin install, so an empty value means
        // nothing can be launched.
        if (TextUtils.isEmpty(pluginInfoString)) {
            Logger.logError(TAG, "plugin not yet installed!");
            return;
        }

        Gson gson = new Gson();
        PluginInfo pluginInfo = gson.fromJson(pluginInfoString, PluginInfo.class);
        String packageName = pluginInfo.getPackageName();

        if (TextUtils.isEmpty(packageName)) return;
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        // Null when the package is not installed or has no launcher activity; the launch is then
        // silently skipped.
        if (intent == null) return;

        if (rawIntent != null) {
            intent.putExtra("rawIntent", rawIntent);
        }

        // A new task is required because context need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        if (extras != null && extras.size() > 0) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            // Cleared and nulled so the same extras are never applied to a second launch.
            extras.clear();
            extras = null;
        }

        //start plugin application
        ActivityRouter.routeActivity(context, intent, channelCode);

        //log it
        reportLaunchStart();
    }

    private void showNetworkBrokenDialog() {

        // Turns this worker thread into a looper thread so the dialog can be created and shown
        // from it.
        Looper.prepare();
        NetworkBrokeDialog.NetworkBrokeDialogBuilder networkBrokeDialogBuilder = new NetworkBrokeDialog.NetworkBrokeDialogBuilder(context);
        networkBrokeDialogBuilder.setCancelable(false);
        networkBrokeDialogBuilder.setButtonClickListener(new ButtonClickListener() {

            @Override
            public void onClick(Dialog dialog, View v) {
                dialog.dismiss();
                ActivityHolder.getInstance().finishActivity();
                // The only way out of the dialog: it finishes the held activity and ends the
                // process.
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        });

        Dialog networkBrokeDialog = networkBrokeDialogBuilder.create();
        networkBrokeDialog.show();
        // Blocks this thread, so run() never resumes past this point.
        Looper.loop();
    }

    void downloadHostApk(String apkUrl) {

        // Reuses a fixed file in the cache dir, so each download overwrites the previous one.
        final String savePath = context.getCacheDir().getAbsolutePath() + File.separator + "host.apk";

        final ApkDownloader downloader = ApkDownloader.create();
        downloader.setUrl(apkUrl);
        downloader.setSavePath(savePath);
        downloader.setListener(new ApkDownloader.DownloadListener() {
            @Override
            public void onError(String error) {
                Logger.logError(TAG, "do base upgrade failed:" + error);
                // Removes a partial file, then continues with the plugin check so a failed host
                // upgrade does not block the launch.
                new File(savePath).delete();
                checkPluginUpgrade();
            }

            @Override
            public void onProgress(int progress) {
                Logger.logInfo(TAG, "progress:" + progress);
                if (progressListener != null) {
                    progressListener.onProgress(progress, 1);
                }
            }

            @Override
            public void onSpeed(float speed) {
                Logger.logError(TAG, "net speed:" + speed);
            }

            @Override
            public void onComplete(String filePath) {
                Logger.logInfo(TAG, "download apk finished.");
                final File apkToInstall = new File(filePath);
                if (apkToInstall.exists()) {
                    // Made world-readable so the system installer can open the file when a plain
                    // file Uri is used.
                    apkToInstall.setExecutable(true, false);
                    apkToInstall.setReadable(true, false);
                    apkToInstall.setWritable(true);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    // android 7.0+ 需通过 FileProvider 提供 content uri
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The authority must match the FileProvider declared for this package, or
                        // getUriForFile throws.
                        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkToInstall);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    } else {
                        intent.setDataAndType(Uri.fromFile(apkToInstall), "application/vnd.android.package-archive");
                    }

                    // The flow ends here on this path: no plugin check or launch follows a
                    // successful host download.
                    context.startActivity(intent);
                }
            }
        });

        downloader.start();
    }


    private void checkHostUpgrade () {
        // send a base upgrade check request
        ApkUpgradeRequest baseUpgradeParam = new ApkUpgradeRequest();
        baseUpgradeParam.setAppCode(appCode);
        // Reports the installed host's version so the server can decide whether an upgrade
        // applies.
        baseUpgradeParam.setApkVersion(HostVersion.getVersionName(context));
        baseUpgradeParam.setApkVersionCode(HostVersion.getVersionCode(context));
        baseUpgradeParam.setUpdateType("base");
        baseUpgradeParam.setChannelCode(channelCode);
        baseUpgradeParam.setProductCode(productCode);
        String macAddress = NetworkUtils.getDeviceMacAddress(context);
        baseUpgradeParam.setMac(macAddress);

        Logger.logInfo(TAG, "base upgrade param:" + baseUpgradeParam.toString());
        apiClient.checkApkUpgrade(baseUpgradeParam, new ResultCallback<Response<Data>>() {
            @Override
            public void onError(String message) {
                Logger.logError(TAG, "check host upgrade failed:" + message);
                checkPluginUpgrade();
            }

            @Override
            public void onSuccess(Response<Data> response) {
                Logger.logInfo(TAG, "base upgrade response:" + response.toString());

                // Only code 10002 leads to the upgrade advice; every other code and any error go
                // on to the plugin check.
                if (10002 == response.getCode()) {
                    showUpgradeAdvice(response);
                } else {
                    checkPluginUpgrade();
                }
            }
        });
    }

    final void checkPluginUpgrade () {
        //check plugin upgrade

        // get current plugin version info saved locally
        String pluginInfoString = PreferenceUtils.getStringPref (context, "pluginInfo", "");
        // Defaults sent when no plugin has been installed yet.
        int pluginVersionCode = -1;
        String pluginVersionName = "-1";
        if (!TextUtils.isEmpty(pluginInfoString)) {
            Gson gson = new Gson();
            PluginInfo pluginInfo = gson.fromJson(pluginInfoString, PluginInfo.class);
            pluginVersionCode = pluginInfo.getVersionCode();
            pluginVersionName = pluginInfo.getVersionName();
        }

        ApkUpgradeRequest pluginUpgradeParam = new ApkUpgradeRequest();
        pluginUpgradeParam.setAppCode(appCode);
        pluginUpgradeParam.setApkVersion(pluginVersionName);
        pluginUpgradeParam.setApkVersionCode(pluginVersionCode);
        pluginUpgradeParam.setUpdateType("plugin");
        pluginUpgradeParam.setChannelCode(channelCode);
        pluginUpgradeParam.setProductCode(productCode);
        String macAddress = NetworkUtils.getDeviceMacAddress(context);
        pluginUpgradeParam.setMac(macAddress);

        Logger.logInfo(TAG, "plugin upgrade param:" + pluginUpgradeParam.toString());
        apiClient.checkApkUpgrade(pluginUpgradeParam, new ResultCallback<Response<Data>>() {

            @Override
            public void onError(String message) {
                Logger.logError(TAG, "plugin upgrade failed:" + message);

                // directly launch if any error in upgrading.
                finishProgressTicker();
                launchPlugin();
            }

            @Override
            public void onSuccess(Response<Data> response) {
                Logger.logInfo(TAG, "plugin upgrade response:" + response.toString());

                if (10003 == response.getCode()) {

                    Data upgradeInfo = response.getData();
                    String pluginUrl = upgradeInfo.getApkUrl();
                    String packageName = upgradeInfo.getDescription();
                    // The package name travels in the description field. It must be dot-separated
                    // identifiers with at least two parts, so "com.example" passes and "plugin"
                    // does not; a failing value keeps the previous pluginPackageName.
                    if (!TextUtils.isEmpty(packageName) && Pattern.compile("^([a-zA-Z_][a-zA-Z0-9_]*)+([.][a-zA-Z_][a-zA-Z0-9_]*)+$").matcher(packageName).matches()) {
                        pluginPackageName = packageName;
                    }
                    // The flag for this package is cleared before the download and set again only
                    // in onComplete.
                    PreferenceUtils.putBooleanPref (context, pluginPackageName, false);
                    Logger.logInfo(TAG, "plugin packageName:"+pluginPackageName);
                    // Only code 10003 starts a download; any other code or error finishes the
                    // progress bar and launches the plugin already recorded.
                    downloadPlugin(pluginUrl, pluginPackageName);
                } else {

                    finishProgressTicker();
                    launchPlugin();
                }
            }
        });
    }

    private void installLocalPlugin () {

        // Marks the package's flag as done up front, since local mode downloads nothing.
        PreferenceUtils.putBooleanPref(context, pluginPackageName, true);
        String localInstalledPluginPackageName = PreferenceUtils.getStringPref(context, "pluginApk", "");
        // A package name saved from an earlier local install means it is already installed, so it
        // is launched without copying or reinstalling.
        if (!TextUtils.isEmpty(localInstalledPluginPackageName)) {

            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(localInstalledPluginPackageName);
            if (intent != null) {

                if (rawIntent != null) {
                    intent.putExtra("rawIntent", rawIntent);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                ActivityRouter.routeActivity(context, intent, channelCode);
            }
            return;
        }

        // The bundled asset is copied to internal storage so the package manager and installer can
        // read it by path.
        String localApkPath = context.getFilesDir().getAbsolutePath() + File.separator + "plugin.apk";
        PluginFileUtils.copyAssetToFile(context, "plugin.apk", localApkPath);

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(localApkPath, 0);
        String packageName = packageInfo.packageName;

        // A result of 1 is treated as success; any other value installs nothing further and
        // launches nothing.
        int result = PluginInstaller.installApk(context, localApkPath, packageName, true);

        Logger.logInfo(TAG, "install local result:"+result);
        if (1 == result) {

            // Saved so later local-mode runs take the early launch path above.
            PreferenceUtils.putStringPref(context, "pluginApk", packageName);

            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                if (rawIntent != null) {
                    intent.putExtra("rawIntent", rawIntent);
                }
                ActivityRouter.routeActivity(context, intent, channelCode);
            }
        }
    }

    private void downloadPlugin(String pluginUrl, final String packageName) {

        //report download start
        reportDownloadStart();

        final ApkDownloader downloader = ApkDownloader.create();
        downloader.setUrl(pluginUrl);
        // The save path is derived from the package name, which the installer call below also
        // receives.
        downloader.setSavePath(PluginPaths.getBaseApkPath(context, packageName));
        downloader.setListener(new ApkDownloader.DownloadListener() {
            @Override
            public void onError(String error) {
                Logger.logError(TAG, "download plugin failed:" + error);
                // On failure, the previously installed plugin, if any, is launched instead.
                finishProgressTicker();
                launchPlugin();
            }

            @Override
            public void onProgress(int progress) {
                Logger.logInfo(TAG, "progress:" + progress);
                if (progressListener != null) {
                    progressListener.onProgress(progress, 1);
                }
            }

            @Override
            public void onSpeed(float speed) {
                Logger.logError(TAG, "net speed:" + speed);
            }

            @Override
            public void onComplete(String filePath) {
                Logger.logInfo(TAG, "download plugin finished.");

                // Sets again the flag cleared in checkPluginUpgrade, now that the file is
                // complete.
                PreferenceUtils.putBooleanPref (context, pluginPackageName, true);
                PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
                // Null means the file is not a readable APK, and it is handled like a download
                // error.
                if (packageInfo == null) {
                    onError("plugin archive broken");
                    return;
                }
                int versionCode = packageInfo.versionCode;
                String versionName = packageInfo.versionName;

                //report to server
                reportInstallStart(versionCode);
                // Restarts the animated bar for the install phase, which gives no progress of its
                // own.
                startProgressTicker();
                int result = PluginInstaller.installExtracted(context, packageName, false);

                Logger.logInfo(TAG, "plugin install result:"+result);
                // On success "pluginInfo" is rewritten, so launchPlugin and later reports see the
                // new package and version.
                if (1 == result) {
                    PluginInfo pluginInfo = new PluginInfo();
                    pluginInfo.setPackageName(packageName);
                    pluginInfo.setVersionCode(versionCode);
                    pluginInfo.setVersionName(versionName);
                    pluginInfo.setChannelCode(channelCode);
                    Gson gson = new Gson();
                    String pluginInfoString = gson.toJson(pluginInfo);
                    PreferenceUtils.putStringPref(context, "pluginInfo", pluginInfoString);

                }

                // Runs whatever the install outcome; after a failed install the previously
                // recorded plugin is launched.
                launchPlugin();
            }
        });
        downloader.start();
    }

    private void reportDownloadStart() {

        if (localMode) return;

        // No id is set: this report opens a new record whose id the reply supplies.
        PluginDownloadStartLogRequest request = new PluginDownloadStartLogRequest();
        request.setAppCode(appCode);
        request.setChannelCode(channelCode);
        request.setProductCode(productCode);
        int baseVersionCode = HostVersion.getVersionCode(context);
        request.setBaseVersionCode(String.valueOf(baseVersionCode));
        String pluginInfoString = PreferenceUtils.getStringPref(context, "pluginInfo", "");
        int pluginVersionCode = -1;
        if (!TextUtils.isEmpty(pluginInfoString)) {
            Gson gson = new Gson();
            PluginInfo pluginInfo = gson.fromJson(pluginInfoString, PluginInfo.class);
            pluginVersionCode = pluginInfo.getVersionCode();
        }
        request.setPluginVersionCode(String.valueOf(pluginVersionCode));
        request.setDownloadPluginTime(currentTimestamp());
        request.setMac(NetworkUtils.getDeviceMacAddress(context));

        apiClient.downloadStartLog(request, new ResultCallback<Response<PluginLogBean>>() {
            @Override
            public void onError(String message) {
                Logger.logInfo(TAG, "insert download log error:" + message);
            }

            @Override
            public void onSuccess(Response<PluginLogBean> response) {
                // Later install and launch reports reuse this id.
                logId = response.getData().getId();
                ExceptionPoster.logId = logId;
                Logger.logInfo(TAG, "insert download log completed."+logId);
            }
        });
    }

    private void reportInstallStart(int versionCode) {

        if (localMode) return;

        PluginInstallStartLogRequest request = new PluginInstallStartLogRequest();
        request.setId(TextUtils.isEmpty(logId) ? "" : logId);
        request.setAppCode(appCode);
        request.setChannelCode(channelCode);
        request.setProductCode(productCode);
        int baseVersionCode = HostVersion.getVersionCode(context);
        request.setBaseVersionCode(String.valueOf(baseVersionCode));
        // Sends the version of the downloaded archive, not the one stored in "pluginInfo".
        request.setPluginVersionCode(String.valueOf(versionCode));
        request.setInstallPluginTime(currentTimestamp());
        request.setMac(NetworkUtils.getDeviceMacAddress(context));

        apiClient.installStartLog(request, new ResultCallback<Response<PluginLogBean>>() {
            @Override
            public void onError(String message) {
                Logger.logInfo(TAG, "insert install log error:" + message);
            }

            @Override
            public void onSuccess(Response<PluginLogBean> response) {
                Logger.logInfo(TAG, "insert install log completed.");
            }
        });
    }

    public PluginLaunchThread setPluginPackageName(String pluginPackageName) {
        this.pluginPackageName = pluginPackageName;
        return this;
    }

    public PluginLaunchThread setProductCode(String productCode) {
        this.productCode = productCode;
        return this;
    }

    public PluginLaunchThread setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public PluginLaunchThread setRawIntent(Intent rawIntent) {
        this.rawIntent = rawIntent;
        return this;
    }

    /**
     * Must follow run(), which registers the receiver; unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    public void unregisterReceiver() {
        if (context != null && launchReceiver != null) {
            context.unregisterReceiver(launchReceiver);
        }
    }

    public interface ProgressListener {

        /**
         * status: 1 = downloading, 2 = installing, 3 = finishing
         */
        void onProgress(int progress, int status);
    }

    private PluginLaunchThread() {
    }


    public PluginLaunchThread setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    @Override
    public void run() {
        // Registers first so a plugin start broadcast cannot arrive before the receiver exists.
        super.run();

        Logger.logInfo(TAG, "sdk api:"+Build.VERSION.SDK_INT);
        Logger.logInfo(TAG, "model:"+Build.MODEL);

        context.registerReceiver (launchReceiver, new IntentFilter("com.torrono.action.PLUGIN_LIFE_CIRCLE"));

        // Local mode never contacts the server: it installs or launches the bundled plugin and
        // ends.
        if (localMode) {

            installLocalPlugin();
            return;
        }

        Logger.logInfo(TAG, "start release process.");

        // Everything after this happens inside initApiAndUpgrade and the chained callbacks it sets
        // off.
        initApiAndUpgrade();
    }

    public PluginLaunchThread setAppCode(String appCode) {
        this.appCode = appCode;
        return this;
    }

    public PluginLaunchThread setChannelCode(String channelCode) {
        this.channelCode = channelCode;
        return this;
    }

    public PluginLaunchThread setContext(Context context) {
        this.context = context;
        return this;
    }

    public PluginLaunchThread setLocalMode(boolean localMode) {
        this.localMode = localMode;
        return this;
    }

}
