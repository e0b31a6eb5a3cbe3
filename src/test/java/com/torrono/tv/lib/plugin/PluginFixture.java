package com.torrono.tv.lib.plugin;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.torrono.tv.lib.plugin.registry.PackageRecord;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;

import java.util.Arrays;

/**
 * The test plugin (src/test/plugin) as the parser enters it into the registry.
 */
public class PluginFixture {

    public static final String PLUGIN = "com.torrono.brainadventure.plugin";

    public static ActivityInfo activity(String name, int launchMode) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = PLUGIN;
        info.name = PLUGIN + name;
        info.launchMode = launchMode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLUGIN;
        return info;
    }

    /**
     * A plugin package entered as the parser enters it.
     */
    public static void enterPlugin() {
        PackageRecord record = new PackageRecord();
        record.packageInfo = new PackageInfo();
        record.packageInfo.packageName = PLUGIN;
        record.packageInfo.applicationInfo = new ApplicationInfo();
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = activity(".GameActivity", ActivityInfo.LAUNCH_MULTIPLE);
        game.filter = new IntentFilter(Intent.ACTION_MAIN);
        game.filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo level = new ResolveInfo();
        level.activityInfo = activity(".LevelActivity", ActivityInfo.LAUNCH_SINGLE_TASK);
        record.activities.addAll(Arrays.asList(game, level));
        ResolveInfo music = new ResolveInfo();
        music.serviceInfo = new ServiceInfo();
        music.serviceInfo.packageName = PLUGIN;
        music.serviceInfo.name = PLUGIN + ".MusicService";
        record.services.add(music);
        ResolveInfo score = new ResolveInfo();
        score.activityInfo = activity(".ScoreReceiver", 0);
        record.receivers.add(score);
        ProviderInfo save = new ProviderInfo();
        save.packageName = PLUGIN;
        save.authority = "com.torrono.brainadventure.save";
        record.providers.add(save);
        PluginRegistry.packages.put(PLUGIN, record);
    }

}
