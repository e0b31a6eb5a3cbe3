/*
 * Runs the startup sequence of a host app: it checks for an update to itself, then for a plugin
 * update, and finally launches the installed plugin through the plugin framework. The steps are
 * driven by messages on a background Handler thread created in onCreate. One message code runs the
 * host check, one the plugin check and one the launch, and each step posts the next code or calls
 * the next method once its server reply, dialog choice or download result arrives. The installed
 * plugin's package name, version and file path are kept as JSON in preferences under
 * PLUGIN_INSTALLATION; a plugin install writes that record, and the plugin check and the launch
 * read it. Plugin activity lifecycle events are passed on to overridable hooks, and updateProgress
 * is an empty hook that receives both download progress and simulated progress.
 */
package com.torrono.ott.base.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torrono.ott.base.common.dialog.NetworkBrokenDialog;
import com.torrono.ott.base.common.dialog.OnDialogClickListener;
import com.torrono.ott.base.common.dialog.UpgradeDialog;
import com.torrono.ott.base.common.manager.ActivityStackManager;
import com.torrono.ott.base.common.receiver.PluginBroadcastReceiver;
import com.torrono.ott.base.common.util.DownloadUtil;
import com.torrono.ott.base.common.util.HttpUtil;
import com.torrono.ott.base.common.util.NetworkUtil;
import com.torrono.ott.base.common.util.PreferenceUtil;
import com.torrono.ott.base.common.util.VersionUtil;
import com.plugin.helper.PluginActivityLifeHelper;
import com.plugin.hooker.pm.PluginManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宿主Activity：检查宿主与插件升级，并启动已安装的插件
 */

public class HostActivity extends AppCompatActivity implements Handler.Callback {
    /**
     * Data URI of the starting intent, copied onto the plugin's launch intent so the plugin
     * receives what the host was opened with.
     */
    private Uri intentData;

    /**
     * Extras of the starting intent, forwarded to the plugin the same way; null when the intent
     * carried none.
     */
    private Bundle intentExtras;

    /**
     * Bound to loaderThread's looper with this activity as its callback, so handleMessage and the
     * network calls it makes run off the main thread.
     */
    protected Handler workHandler;
    private HandlerThread loaderThread;
    /**
     * Counter for simulated progress, reset to 0 by startProgress and advanced one step per tick
     * up to 99.
     */
    private int downloadProgress = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 注册活动
        ActivityStackManager.getInstance().addActivity(this);

        // 初始化加载线程
        loaderThread = new HandlerThread("HOT_LOADER");
        loaderThread.start();
        // getLooper only returns a looper once the thread has been started, so start must come
        // first.
        workHandler = new Handler(loaderThread.getLooper(), this);

        // 注册广播
        registerReceiver(pluginReceiver, new IntentFilter("com.torrono.ott.PLUGIN_LIFE_CIRCLE"));
        // The receiver and the lifecycle callback are field initializers, so both exist before
        // onCreate runs; onDestroy undoes both registrations.
        PluginActivityLifeHelper.getInstance().addPluginActivityLifeCallback(pluginLifeCallback);

        // Extras and data are saved here because launchPlugin runs later on the worker thread and
        // copies them onto the plugin's intent.
        if (getIntent() != null) {
            intentExtras = getIntent().getExtras();
            intentData = getIntent().getData();
        }
    }

    /**
     * 活动销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering mirrors onCreate; quitting the loader thread afterwards also discards any
        // messages still queued on it.
        PluginActivityLifeHelper.getInstance().removePluginActivityLifeCallback(pluginLifeCallback);
        unregisterReceiver(pluginReceiver);
        // 结束线程
        loaderThread.quit();
    }

    /**
     * 消息处理
     */
    @Override
    public boolean handleMessage(Message msg) {
        // The network is checked before every message, so any step stops at the network dialog
        // when offline, including a re-queued launch.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showNetworkBroken();
            return true;
        }
        // 4097 runs the host check, 4098 the plugin check and 4099 a launch with progress; any
        // other code is ignored but still reported as handled.
        switch (msg.what) {
            case 4097:
                checkHostUpgrade();
                break;
            case 4098:
                checkPluginUpgrade();
                break;
            case 4099:
                launchPlugin(true);
                break;
        }
        return true;
    }

    /**
     * 检查宿主升级
     */
    private void checkHostUpgrade() {
        // 获取Http请求JSON对象
        try {
            // The request sends the host's own version code with type 0, and the reply is parsed
            // only when it is non-empty.
            int versionCode = VersionUtil.getVersionCode(this);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channelCode", "dangbei");
            jsonObject.put("versionCode", versionCode);
            jsonObject.put("productCode", "nldmx");
            jsonObject.put("type", 0);// 宿主更新类型 0 宿主升级 1 插件升级
            jsonObject.put("mac", NetworkUtil.getMacAddress());
            // 调用HTTP网络请求，返回JSON对象
            String response = HttpUtil.post("https://upgrade-api.example:8889/province-api/apk/check-apk-upgrade", jsonObject);
            if (!TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                // optInt returns 0 for a missing key, so a reply of {"code":0} with no upgradeCode
                // passes this test and shows the optional dialog; only an explicit upgradeCode of
                // -1 or a non-zero code skips ahead.
                if (result.optInt("code") == 0 && -1 != result.optInt("upgradeCode")) {
                    showHostUpgradeDialog(result);
                } else {
                    // A reply that is negative, empty or unparsable moves on to the plugin check
                    // by posting 4098.
                    workHandler.sendEmptyMessage(4098);
                }
            } else {
                workHandler.sendEmptyMessage(4098);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            workHandler.sendEmptyMessage(4098);
        }
    }

    /**
     * 检查插件升级
     */
    private void checkPluginUpgrade() {
        // -1 is sent as the version when no plugin is recorded, for example when
        // PLUGIN_INSTALLATION is still empty.
        int pluginVersionCode = -1;
        String pluginInstallation = PreferenceUtil.getString(this, "PLUGIN_INSTALLATION", "");
        try {
            if (!TextUtils.isEmpty(pluginInstallation)) {
                JSONObject installation = new JSONObject(pluginInstallation);
                pluginVersionCode = installation.optInt("versionCode", -1);
            }
            // 调用HTTP网络请求，返回JSON对象
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channelCode", "dangbei");
            jsonObject.put("productCode", "nldmx");
            jsonObject.put("versionCode", pluginVersionCode);
            jsonObject.put("type", 1);// 宿主更新类型 0 宿主升级 1 插件升级
            jsonObject.put("mac", NetworkUtil.getMacAddress());
            Log.e("Host", jsonObject.toString());
            String response = HttpUtil.post("https://upgrade-api.example:8889/province-api/apk/check-apk-upgrade", jsonObject);
            Log.i("Host", "plugin upgrade:" + response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                // Same acceptance rule as the host check; when there is no upgrade, an empty reply
                // or a JSON error, the currently recorded plugin is launched with the progress
                // animation.
                if (result.optInt("code") == 0 && -1 != result.optInt("upgradeCode")) {
                    showPluginUpgradeDialog(result);
                } else {
                    launchPlugin(true);
                }
            } else {
                launchPlugin(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            launchPlugin(true);
        }
    }

    /**
     * 显示宿主升级框
     */
    private void showHostUpgradeDialog(JSONObject data) {
        final int upgradeCode = data.optInt("upgradeCode");
        String version = data.optString("versionName");
        String desc = data.optString("descr");
        final String dat = data.optString("dat");
        // An upgradeCode of 0 gives a cancelable dialog. Declining and back-cancelling both post
        // 4098 to go on to the plugin check, and accepting downloads the new host.
        if (0 == upgradeCode) {// 0非强制更新，1强制更新
            UpgradeDialog dialog = new UpgradeDialog.Builder(this)
                    .setTitle("有新版本可供更新：" + version).setCancelable(true)
                    .setType(2)
                    .setMessage(desc)
                    .setPositiveButton("立即更新", new OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            dialog.dismiss();
                            // 前往升级
                            installHostApk(dat);
                        }
                    })
                    .setNegativeButton("下次再说", new OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            dialog.dismiss();
                            // 前往检查插件版本
                            workHandler.sendEmptyMessage(4098);
                        }
                    })
                    .create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    workHandler.sendEmptyMessage(4098);
                }
            });
            dialog.show();
        }

        // An upgradeCode of 1 gives a non-cancelable dialog with only the install button, so the
        // sequence cannot go on past it. Any value other than 0 or 1 shows no dialog and posts
        // nothing.
        if (1 == upgradeCode) {// 0非强制更新，1强制更新
            UpgradeDialog dialog = new UpgradeDialog.Builder(this)
                    .setTitle("有新版本可供更新：" + version).setCancelable(false)
                    .setType(2)
                    .setMessage(desc)
                    .setPositiveButton("立即更新", new OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            dialog.dismiss();
                            // 前往升级
                            installHostApk(dat);
                        }
                    })
                    .create();

            dialog.show();
        }
    }

    /**
     * 显示插件升级框
     */
    private void showPluginUpgradeDialog(JSONObject data) {
        final int upgradeCode = data.optInt("upgradeCode");
        final String dat = data.optString("dat");
        String version = data.optString("versionName");
        String desc = data.optString("descr");
        // For plugins, an upgradeCode of 0 shows an optional dialog where declining or cancelling
        // launches the existing plugin, and accepting downloads the new one.
        if (0 == upgradeCode) {// 0非强制更新，1强制更新
            UpgradeDialog dialog = new UpgradeDialog.Builder(this)
                    .setTitle("有新版本可供更新：" + version).setCancelable(true)
                    .setType(2)
                    .setMessage(desc)
                    .setPositiveButton("立即更新", new OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            dialog.dismiss();
                            // 前往升级
                            downloadPlugin(dat);
                        }
                    })
                    .setNegativeButton("下次再说", new OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            dialog.dismiss();
                            launchPlugin(true);
                        }
                    })
                    .create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    launchPlugin(true);
                }
            });
            dialog.show();
        }

        // An upgradeCode of 1 downloads the plugin at once without asking.
        if (1 == upgradeCode) {// 0非强制更新，1强制更新
            downloadPlugin(dat);
        }
    }

    /**
     * 下载并安装宿主APK
     */
    private void installHostApk(String apkUrl) {
        // The host package is downloaded to base.apk in the app's private files directory. A
        // failed download posts 4098, so the plugin check still runs.
        DownloadUtil.download(apkUrl, getFilesDir().getAbsolutePath() + File.separator + "base.apk", new DownloadUtil.DownloadCallback() {
            @Override
            public void onSuccess(String localPath) {
                File tempFile = new File(localPath);
                if (tempFile.exists()) {
                    // The file sits in private storage, so it is made world-readable and
                    // executable for the system installer, which runs in another process and opens
                    // it by file URI.
                    tempFile.setExecutable(true, false);
                    tempFile.setReadable(true, false);
                    tempFile.setWritable(true);

                    // 兼容不同运营商的下载安装
                    Intent installIntent = null;

                    // 上海移动
                    if ("mobile_shanghai_base".equals("dangbei") && "nldmx".equals("nldmx")){
                        installIntent.setAction("com.cmcc.action.INSTALL_PACKAGE");// Action
                        installIntent.putExtra("com.cmcc.extra.INSTALL_APP_NAME", "YOUR_INSTALL_APP_NAME");
                        installIntent.putExtra("com.cmcc.extra.INSTALL_APP_CODE", "YOUR_INSTALL_APP_CODE");
                    } else{
                        installIntent = new Intent(Intent.ACTION_VIEW);
                    }

                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A file URI with the package-archive MIME type lets ACTION_VIEW resolve to
                    // the package installer, and NEW_TASK starts it in its own task.
                    installIntent.setDataAndType(Uri.fromFile(tempFile), "application/vnd.android.package-archive");
                    // Once the installer has been started, the process kills itself, so the old
                    // host is no longer running while the new package is installed.
                    startActivity(installIntent);

                    // 启动安装后结束进程
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            @Override
            public void onProgress(int percentage) {
                // Download progress is reported with type 1, while the simulated progress from
                // startProgress uses type 2.
                updateProgress(percentage, 1);
            }

            @Override
            public void onFailure() {
                workHandler.sendEmptyMessage(4098);
            }
        });
    }

    /**
     * 下载插件
     */
    private void downloadPlugin(String url) {
        // The file name is the last URL path segment, so ".../p/plugin_v3.apk" is saved as
        // plugins/plugin_v3.apk; with no slash, lastIndexOf gives -1 and the whole URL becomes the
        // name.
        int startIndex = url.lastIndexOf("/");
        String fileName = url.substring(startIndex + 1);
        String pluginFilePath = getFilesDir().getAbsolutePath() + File.separator + "plugins";
        ensureDirectory(pluginFilePath);
        DownloadUtil.download(url, pluginFilePath + File.separator + fileName, new DownloadUtil.DownloadCallback() {
            @Override
            public void onSuccess(String localPath) {
                Log.i("Host", "onPackageDownloadSuccess：" + localPath);
                // 获取插件信息
                startProgress(2);
                // Simulated progress of type 2 starts before the package is parsed and installed.
                // getPackageArchiveInfo returns null for a file that is not a readable package,
                // and that case takes the download-failure path, which launches the old plugin.
                PackageManager pm = getPackageManager();
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(localPath, 0);
                if (pkgInfo == null) {
                    onFailure();
                    return;
                }
                String pkgName = pkgInfo.packageName;
                int versionCode = pkgInfo.versionCode;
                String versionName = pkgInfo.versionName;
                Log.i("Host", "packageName：" + pkgName + ", versionCode:" + versionCode + ", versionName:" + versionName);
                try {
                    int result = PluginManager.getInstance().installPackage(localPath, 2);
                    Log.i("Host", "result:" + result);
                    // Only a result of 1 updates the record: the previously recorded package file
                    // is deleted, and the new name, version, channel and path replace the JSON in
                    // preferences.
                    if (1 == result) {
                        String pluginInstallation = PreferenceUtil.getString(HostActivity.this, "PLUGIN_INSTALLATION", "");
                        if (!TextUtils.isEmpty(pluginInstallation)) {
                            JSONObject jsonObject = new JSONObject(pluginInstallation);
                            String oldPkgPath = jsonObject.optString("packagePath");
                            File oldPkg = new File(oldPkgPath);
                            if (oldPkg.exists()) {
                                oldPkg.delete();
                            }
                        }

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("packageName", pkgName);
                        jsonObject.put("versionCode", versionCode);
                        jsonObject.put("versionName", versionName);
                        jsonObject.put("channelCode", "dangbei");
                        jsonObject.put("packagePath", localPath);
                        PreferenceUtil.putString(HostActivity.this, "PLUGIN_INSTALLATION", jsonObject.toString());
                    }
                    // The plugin is launched whatever the install result, without starting
                    // progress again because it is already running. A RemoteException also leads
                    // to a launch, while a JSONException from reading or writing the record is
                    // only logged and nothing is launched.
                    launchPlugin(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    launchPlugin(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(int percentage) {
                updateProgress(percentage, 1);
                Log.i("Host", "onPackageDownloadProgress:" + percentage);
            }

            @Override
            public void onFailure() {
                // When the download fails, the plugin already recorded in preferences is launched.
                launchPlugin(true);
                Log.i("Host", "onPackageDownloadFailure");
            }
        });
    }

    /**
     * 启动插件
     * @param checkUpdate 是否显示启动进度
     */
    private void launchPlugin(boolean checkUpdate) {
        PluginManager pluginManager = PluginManager.getInstance();
        Log.i("Host", "is service connected:" + pluginManager.checkServiceConnection());
        // While the plugin service is not connected, the method posts 4099, which reruns it
        // through handleMessage as launchPlugin(true). This repeats, checking the network each
        // pass, until the connection is reported. The retry passes true, so progress starts even
        // when the first call passed false.
        if (!pluginManager.checkServiceConnection()) {
            workHandler.sendEmptyMessage(4099);
        } else {
            if (checkUpdate) {
                startProgress(2);
            }

            // Nothing is launched when no plugin is recorded, the record has no packageName, or
            // the package manager has no launch intent for it.
            String pluginInstallation = PreferenceUtil.getString(HostActivity.this, "PLUGIN_INSTALLATION", "");
            Log.e("wtf", "pluginInstallation-->" + pluginInstallation);
            if (!TextUtils.isEmpty(pluginInstallation)) {
                try {
                    JSONObject jsonObject = new JSONObject(pluginInstallation);
                    String packageName = jsonObject.optString("packageName");
                    Log.e("wtf", "packageName-->" + packageName);
                    if (!TextUtils.isEmpty(packageName)) {
                        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {

                            if (intentExtras != null) {
                                intent.putExtras(intentExtras);
                            }

                            if (intentData != null) {
                                intent.setData(intentData);
                            }

                            // setFlags replaces any flags already on the launch intent with
                            // NEW_TASK. NO_USER_ACTION marks the switch as not user-initiated, so
                            // this activity does not receive onUserLeaveHint.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 确保目录存在
     */
    private void ensureDirectory(String path) {
        // mkdir creates only the last directory level, which is enough here because the parent is
        // the app's files directory.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * The runnable reposts itself every 150 ms and adds one while the counter is below 99.
     * Starting from 0, that makes 99 updateProgress calls ending at 99, the last about 14.7 s
     * after the first, and it never reaches 100 on its own.
     */
    protected void startProgress(final int type) {
        downloadProgress = 0;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadProgress + 1 < 100) {
                    downloadProgress++;

                    updateProgress(downloadProgress, type);
                    workHandler.postDelayed(this, 150);
                }
            }
        });
    }

    /**
     * Empty here and open to overriding. It is called by startProgress on the loader thread and by
     * both download callbacks, with type 1 for downloads and type 2 for simulated progress.
     */
    public void updateProgress(int percentage, int type) {
    }

    /**
     * 显示网络异常对话框
     */
    private void showNetworkBroken() {
        // The dialog cannot be dismissed with back. Its only button calls exitApp, which closes
        // every activity registered with ActivityStackManager.
        new NetworkBrokenDialog.Builder(this).setCancelable(false).setOnConfirmListener(new OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                dialog.dismiss();
                ActivityStackManager.getInstance().exitApp();
            }
        }).create().show();
    }

    /**
     * These hooks are called through pluginLifeCallback for each plugin activity event. Here the
     * created, start and resume hooks only log and the rest are empty; subclasses may override any
     * of them.
     */
    public void handlePluginActivityCreated(String packageName, String activityName) {
        Log.e("wtf", "onPluginActivityCreated:" + packageName);
    }

    public void handlePluginActivityStart(String packageName, String activityName) {
        Log.e("wtf", "onPluginActivityStart:" + packageName);
    }

    public void handlePluginActivityRestart(String packageName, String activityName) {
    }

    public void handlePluginActivityResume(String packageName, String activityName) {
        Log.e("wtf", "onPluginActivityResume:" + packageName);
    }

    public void handlePluginActivityPause(String packageName, String activityName) {
    }

    public void handlePluginActivityStop(String packageName, String activityName) {
    }

    public void handlePluginActivityDestroy(String packageName, String activityName) {
    }

    public void handlePluginActivityNewIntent(String packageName, String activityName) {
    }

    public void handlePluginUserLeaving(String packageName, String activityName) {
    }

    /**
     * Receiver for the plugin lifecycle broadcast action, registered in onCreate and unregistered
     * in onDestroy.
     */
    PluginBroadcastReceiver pluginReceiver = new PluginBroadcastReceiver();

    /**
     * Forwards each interface method to the matching handle method, so subclasses override plain
     * methods instead of implementing the callback interface.
     */
    private PluginActivityLifeHelper.IPluginActivityLifeCallback pluginLifeCallback = new PluginActivityLifeHelper.IPluginActivityLifeCallback() {

        @Override
        public void onPluginActivityCreated(String packageName, String activityName) {
            handlePluginActivityCreated(packageName, activityName);
        }

        @Override
        public void onPluginActivityStart(String packageName, String activityName) {
            handlePluginActivityStart(packageName, activityName);
        }

        @Override
        public void onPluginActivityRestart(String packageName, String activityName) {
            handlePluginActivityRestart(packageName, activityName);
        }

        @Override
        public void onPluginActivityResume(String packageName, String activityName) {
            handlePluginActivityResume(packageName, activityName);
        }

        @Override
        public void onPluginActivityPause(String packageName, String activityName) {
            handlePluginActivityPause(packageName, activityName);
        }

        @Override
        public void onPluginActivityStop(String packageName, String activityName) {
            handlePluginActivityStop(packageName, activityName);
        }

        @Override
        public void onPluginActivityDestroy(String packageName, String activityName) {
            handlePluginActivityDestroy(packageName, activityName);
        }

        @Override
        public void onPluginActivityNewIntent(String packageName, String activityName) {
            handlePluginActivityNewIntent(packageName, activityName);
        }

        @Override
        public void onPluginUserLeaving(String packageName, String activityName) {
            handlePluginUserLeaving(packageName, activityName);
        }

    };
}
