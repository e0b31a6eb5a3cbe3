/*
 * Shows an animated splash screen while a PluginLaunchThread loads a plugin package in the
 * background. All views are built in code and placed on a 1280-pixel-wide design grid that
 * toScreenPx scales to the real screen width. The loader reports progress through loadListener,
 * which hands it to the UI thread to fill a clipped progress bar. A lifecycle broadcast about
 * another package's activity clears the splash after two seconds. Back and leave-hint both upload
 * the logger buffer and kill the process one second later.
 */
package com.torrono.nldmx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torrono.tv.lib.plugin.ActivityHolder;
import com.torrono.tv.lib.plugin.biz.ExceptionPoster;
import com.torrono.tv.lib.plugin.biz.PluginLaunchThread;
import com.torrono.tv.lib.plugin.biz.SplashLoader;
import com.torrono.tv.lib.plugin.biz.bean.ExceptionBean;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.reflect.PreferenceUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

    /**
     * Root FrameLayout from the layout file; every child is added in code with absolute margins,
     * and lifeCycleReceiver empties it.
     */
    private FrameLayout container;
    private ImageView topLeftImage;
    private ImageView farRightImage;
    private ImageView rightImage;
    private ImageView leftImage;
    private ImageView centerImage;

    private ImageView progressBar;
    private ImageView titleImage;

    private Drawable progressDrawable;

    private TextView warningText;
    private TextView tipText;

    /**
     * Single-thread scheduler that rotates the tip text; it is shut down by stopAnimations and
     * again in onDestroy.
     */
    private ScheduledExecutorService tipScheduler;
    /**
     * Counts tip ticks and picks the tip by tipIndex % 3; it is only read and changed inside
     * runOnUiThread.
     */
    private int tipIndex = 0;

    /**
     * Four separate instances of the same scale resource, so each can have its own start offset;
     * fourthAnim drives two images.
     */
    private ScaleAnimation firstAnim;
    private ScaleAnimation secondAnim;
    private ScaleAnimation thirdAnim;
    private ScaleAnimation fourthAnim;

    /**
     * Drops the title from 273 design pixels above its place; when it ends, the progress bar is
     * made visible.
     */
    private TranslateAnimation dropAnim;

    /**
     * Kept so onDestroy can unregister the loader's receiver.
     */
    private PluginLaunchThread pluginLoader;

    private PluginLaunchThread.ProgressListener loadListener = new PluginLaunchThread.ProgressListener() {
        @Override
        public void onProgress(final int progress, final int reason) {
            // reasons 2 and 3 do not update the progress bar
            if (2 != reason && 3 != reason) {
                // updateProgress touches views, so the value is posted to the UI thread instead of
                // being applied where the callback arrives.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(progress);
                    }
                });
            }
        }
    };

    /**
     * Listens for plugin lifecycle broadcasts; an onActivityCreate for any package other than this
     * one clears the splash.
     */
    private BroadcastReceiver lifeCycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String cycle = intent.getStringExtra("lifeCircle");
            if ("onActivityCreate".equals(cycle)) {
                String newPackage = intent.getStringExtra("packageName");
                // A missing packageName extra makes equals return false, so it is treated as
                // another package and still clears the splash.
                if (!getPackageName().equals(newPackage)) {
                    // Two seconds later the animations and tips stop and every view is removed,
                    // leaving only the splash background colour.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (container != null) {
                                stopAnimations();
                                container.removeAllViews();
                                container.setBackgroundResource(R.color.splash_bg);
                            }
                        }
                    }, 2000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 秀我随意加载的启屏图
        SplashLoader splashLoader = SplashLoader.create();
        splashLoader.setAppCode("YOUR_APP_CODE");
        splashLoader.setServerUrl("https://api.example:8887/nldmx-province-api/");
        splashLoader.setDownloadBase("http://cdn.example/nldmx-res/");
        splashLoader.showSplash(MainActivity.this, R.drawable.loading);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityHolder.getInstance().setActivity(MainActivity.this);
        Log.e("wtf", "onCreate.");

        // Registered before the loader starts, so a lifecycle broadcast sent early in the launch
        // is received.
        registerReceiver(lifeCycleReceiver, new IntentFilter("com.torrono.action.PLUGIN_LIFE_CIRCLE"));

        PluginLaunchThread loader = PluginLaunchThread.newInstance();
        loader.setLocalMode(false);
        loader.setContext(MainActivity.this);
        loader.setPluginPackageName("com.torrono.brainadventure.plugin");
        loader.setRawIntent(getIntent());
        loader.setAppCode("YOUR_APP_CODE");
        loader.setChannelCode("dangbei");
        loader.setProductCode("nldmx");
        loader.setBaseUrl("https://api.example:8887/nldmx-province-api/");

        // The listener is set before start() so the first progress reports are not lost.
        loader.setProgressListener(loadListener);
        pluginLoader = loader;
        loader.start();

        // Must exist before startAnimations, which schedules the tip rotation on it.
        tipScheduler = new ScheduledThreadPoolExecutor(1);

        // Sizes and margins are design pixels on a 1280-wide grid; on a 1920-wide screen
        // toScreenPx(410) gives 615.
        container = findViewById(R.id.container);
        // 中间信物
        centerImage = new ImageView(this);
        centerImage.setBackgroundResource(R.drawable.center);
        FrameLayout.LayoutParams centerParam = new FrameLayout.LayoutParams(toScreenPx(410), toScreenPx(457));
        centerParam.setMargins(toScreenPx(358), toScreenPx(234), 0, 0);
        leftImage = new ImageView(this);
        leftImage.setBackgroundResource(R.drawable.left);
        FrameLayout.LayoutParams leftParam = new FrameLayout.LayoutParams(toScreenPx(259), toScreenPx(418));
        leftParam.setMargins(toScreenPx(133), toScreenPx(234), 0, 0);

        rightImage = new ImageView(this);
        rightImage.setBackgroundResource(R.drawable.right);
        FrameLayout.LayoutParams rightParam = new FrameLayout.LayoutParams(toScreenPx(254), toScreenPx(375));
        rightParam.setMargins(toScreenPx(810), toScreenPx(293), 0, 0);

        topLeftImage = new ImageView(this);
        topLeftImage.setBackgroundResource(R.drawable.top_left);
        FrameLayout.LayoutParams topLeftParam = new FrameLayout.LayoutParams(toScreenPx(203), toScreenPx(268));
        topLeftParam.setMargins(toScreenPx(30), toScreenPx(40), 0, 0);
        farRightImage = new ImageView(this);

        farRightImage.setBackgroundResource(R.drawable.top_right);
        FrameLayout.LayoutParams farRightParam = new FrameLayout.LayoutParams(toScreenPx(173), toScreenPx(217));
        farRightParam.setMargins(toScreenPx(1065), toScreenPx(379), 0, 0);

        titleImage = new ImageView(this);
        titleImage.setBackgroundResource(R.drawable.title);
        FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(toScreenPx(719), toScreenPx(233));
        titleParam.setMargins(toScreenPx(281), toScreenPx(40), 0, 0);

        progressBar = new ImageView(this);
        progressBar.setBackgroundResource(R.drawable.progress_layout);
        FrameLayout.LayoutParams progressParam = new FrameLayout.LayoutParams(toScreenPx(720), toScreenPx(16));
        progressParam.setMargins(toScreenPx(280), toScreenPx(636), 0, 0);

        warningText = new TextView(this);
        warningText.setTextColor(Color.parseColor("#eb613c"));
        warningText.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScreenPx(26));
        FrameLayout.LayoutParams warnParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        warnParam.gravity = Gravity.CENTER_HORIZONTAL;
        warnParam.topMargin = toScreenPx(590);
        warningText.setVisibility(View.GONE);

        tipText = new TextView(this);
        tipText.setTextColor(Color.parseColor("#5f5f5f"));
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScreenPx(24));
        FrameLayout.LayoutParams tipParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParam.gravity = Gravity.CENTER_HORIZONTAL;
        tipParam.topMargin = toScreenPx(660);

        // Source image that updateProgress wraps in a ClipDrawable on each call.
        progressDrawable = getResources().getDrawable(R.drawable.progress);

        // Order of addView sets drawing order: later views draw on top, so the centre image covers
        // the side images and the text sits above the progress bar.
        container.addView(topLeftImage, topLeftParam);
        container.addView(farRightImage, farRightParam);
        container.addView(rightImage, rightParam);
        container.addView(leftImage, leftParam);
        container.addView(centerImage, centerParam);
        container.addView(titleImage, titleParam);
        container.addView(progressBar, progressParam);
        container.addView(warningText, warnParam);
        container.addView(tipText, tipParam);

        // Hidden until dropAnim ends, so progress appears only after the title has landed.
        progressBar.setVisibility(View.GONE);

        CustomInterpolator interpolator = new CustomInterpolator();
        firstAnim = (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.scale);
        secondAnim = (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.scale);
        thirdAnim = (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.scale);
        fourthAnim = (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.scale);
        // Moves only vertically, from -273 design pixels to 0; toScreenPx(0) is 0 on any screen.
        dropAnim = new TranslateAnimation(toScreenPx(0), toScreenPx(0), toScreenPx(-273), toScreenPx(0));
        dropAnim.setDuration(600);
        firstAnim.setInterpolator(interpolator);
        secondAnim.setInterpolator(interpolator);
        thirdAnim.setInterpolator(interpolator);
        fourthAnim.setInterpolator(interpolator);
        dropAnim.setInterpolator(new BounceInterpolator());
        dropAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        // Needs every image and animation created above, and tipScheduler, already set.
        startAnimations();

        Log.e("wtf", "SDK_INT:" + android.os.Build.VERSION.SDK_INT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        final PluginLaunchThread loader = pluginLoader;
        if (loader != null) loader.unregisterReceiver();

        if (lifeCycleReceiver != null) unregisterReceiver(lifeCycleReceiver);
        tipScheduler.shutdownNow();
    }

    /**
     * Staggers the entrances 600 ms apart: centre at 0, left at 600, right at 1200, both corner
     * images at 1800, and the title drop at 2400, which ends at 3000 ms and then shows the
     * progress bar.
     */
    private void startAnimations() {
        centerImage.startAnimation(firstAnim);
        secondAnim.setStartOffset(600);
        leftImage.startAnimation(secondAnim);
        thirdAnim.setStartOffset(1200);
        rightImage.startAnimation(thirdAnim);
        fourthAnim.setStartOffset(1800);
        farRightImage.startAnimation(fourthAnim);
        // Same animation instance as the line above, so both corner images scale together.
        topLeftImage.startAnimation(fourthAnim);
        dropAnim.setStartOffset(2400);
        titleImage.startAnimation(dropAnim);

        // Tips rotate only when no pluginInfo preference is stored; the first tip appears at once
        // and then every 5000 ms.
        String version = PreferenceUtils.getStringPref(this, "pluginInfo", "");
        if (TextUtils.isEmpty(version)) {
            tipScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // tipIndex 0, 1, 2, 3 shows tips 0, 1, 2 and then tip 0 again.
                            if (tipIndex % 3 == 0) {
                                tipText.setText("正在加载应用资源，请耐心等待...");
                            }
                            if (1 == tipIndex % 3) {
                                tipText.setText("每天十分钟，提升智力更轻松！");
                            }
                            if (2 == tipIndex % 3) {
                                tipText.setText("感谢您的耐心等待，马上就可以开始大冒险啦！");
                            }
                            tipIndex++;
                        }
                    });
                }
            }, 0, 5000, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called only from lifeCycleReceiver; after shutdownNow the scheduler cannot take new tasks,
     * so tips cannot be restarted in this activity.
     */
    private void stopAnimations() {
        firstAnim.cancel();
        secondAnim.cancel();
        thirdAnim.cancel();
        fourthAnim.cancel();
        dropAnim.cancel();

        tipScheduler.shutdownNow();
    }

    /**
     * Scales a design-pixel value by screen width / 1280 and truncates; on a 1366-wide screen 16
     * becomes 17.075 and then 17. Width also scales vertical sizes, so height is never considered.
     */
    public int toScreenPx(float px) {
        int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        return (int) (screenWidth / 1280f * px);
    }

    /**
     * Expects progress on a 0–100 scale: level is progress * 100 and ClipDrawable shows level /
     * 10000 of the width from the start edge, so 50 reveals half the bar.
     */
    public void updateProgress(int progress) {
        if (progressBar == null) {
            return;
        }
        // A new ClipDrawable wraps the same progressDrawable on each call and replaces the
        // previous one in the ImageView.
        Drawable clipProgress = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        progressBar.setImageDrawable(clipProgress);
        clipProgress.setLevel(progress * 100);
    }

    @Override
    protected void onUserLeaveHint() {
        // Logs the event, uploads the logger buffer as JSON, then finishes and kills the process
        // after 1000 ms; anything postLog has not sent by then is lost with the process.
        Logger.logError("wtf", "onUserLeaveHint");
        ExceptionBean bean = new ExceptionBean("onUserLeaveHint", Logger.read());
        String content = new Gson().toJson(bean);
        ExceptionPoster.postLog(getApplicationContext(), "https://api.example:8887/nldmx-province-api/", "YOUR_APP_CODE", "dangbei", "nldmx", content);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }, 1000);
    }

    /**
     * Same upload-then-kill path as onUserLeaveHint; super is not called, so back never just
     * closes the activity.
     */
    @Override
    public void onBackPressed() {
        Logger.logError("wtf", "onBackPressed");
        ExceptionBean bean = new ExceptionBean("onBackPressed", Logger.read());
        String content = new Gson().toJson(bean);
        ExceptionPoster.postLog(getApplicationContext(), "https://api.example:8887/nldmx-province-api/", "YOUR_APP_CODE", "dangbei", "nldmx", content);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }, 1000);
    }
}
