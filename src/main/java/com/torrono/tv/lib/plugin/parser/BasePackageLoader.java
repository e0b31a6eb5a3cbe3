package com.torrono.tv.lib.plugin.parser;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.util.DisplayMetrics;

import com.torrono.tv.lib.plugin.registry.PackageRecord;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.reflect.PreferenceUtils;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;
import com.torrono.tv.lib.plugin.log.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class BasePackageLoader extends PackageLoader {
    public BasePackageLoader(Context context) {
        this.context = context;
    }

    public static BasePackageLoader create(Context context) {
        return new BasePackageLoader(context);
    }

    @Override
    public void parseApk(File apk, int flags) {

        packageParserClass = ReflectUtils.loadClass("android.content.pm.PackageParser");
        parserInstance = ReflectUtils.newInstance(packageParserClass, new Class[]{String.class}, new Object[]{apk.getPath()});

        packageUserStateClass = ReflectUtils.loadClass("android.content.pm.PackageUserState");
        packageUserState = ReflectUtils.newInstance(packageUserStateClass, null, null);

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();

        packageClass = ReflectUtils.loadClass("android.content.pm.PackageParser$Package");
        parsedPackage = ReflectUtils.invokeMethod(packageParserClass, "parsePackage", parserInstance, new Class[]
            {File.class, String.class, DisplayMetrics.class, int.class}, new Object[]{apk, apk.getPath(), metrics, flags});

        if (parsedPackage == null) {
            Logger.logError("wtf", "plugin apk broken,wipe out,re-download.");
            apk.delete();
            PreferenceUtils.removePref(context, "pluginInfo");
            return;
        } else {
            packageName = (String) ReflectUtils.getFieldValue(packageClass, "packageName", parsedPackage);
        }

        activityClass = ReflectUtils.loadClass("android.content.pm.PackageParser$Activity");
        serviceClass = ReflectUtils.loadClass("android.content.pm.PackageParser$Service");
        providerClass = ReflectUtils.loadClass("android.content.pm.PackageParser$Provider");
        permissionClass = ReflectUtils.loadClass("android.content.pm.PackageParser$Permission");
    }

    @Override
    protected void collectActivities() {
        if (parsedPackage == null) {
            return;
        }

        List<Object> activities = (List<Object>) ReflectUtils.getFieldValue(packageClass, "activities", parsedPackage);

        if (activities == null)
            return;

        for (Object activity : activities) {
            ActivityInfo ai = (ActivityInfo) ReflectUtils.invokeMethod(packageParserClass, "generateActivityInfo", parserInstance, new Class[]
                {activityClass, int.class, packageUserStateClass, int.class}, new Object[]{activity, PackageManager.GET_META_DATA, packageUserState, userId});

            final ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = ai;

            List<IntentFilter> intentFilters = (List<IntentFilter>) ReflectUtils.getFieldValue(activityClass, "intents", activity);
            for (IntentFilter intentFilter : intentFilters) {

                if (resolveInfo.filter == null) {
                    resolveInfo.filter = intentFilter;
                } else {
                    Iterator<String> actions = intentFilter.actionsIterator();
                    if (actions != null) {
                        while (actions.hasNext()) {
                            resolveInfo.filter.addAction(actions.next());
                        }
                    }
                    Iterator<String> categories = intentFilter.categoriesIterator();
                    if (categories != null) {
                        while (categories.hasNext()) {
                            resolveInfo.filter.addCategory(categories.next());
                        }
                    }
                }
            }

            PackageRecord pr = PluginRegistry.packages.get(packageName);
            if (pr == null) {
                pr = new PackageRecord();
                PluginRegistry.packages.put(packageName, pr);
            }

            pr.activities.add(resolveInfo);
        }
    }

    @Override
    protected void collectPackageInfo() {
        if (parsedPackage == null) {
            return;
        }

        try {
            int[] gids = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).gids;

            PackageInfo pi = (PackageInfo) ReflectUtils.invokeMethod(packageParserClass, "generatePackageInfo", parserInstance, new Class[]
                {packageClass, int[].class, int.class, long.class, long.class, HashSet.class,
                    packageUserStateClass},
                new Object[]{parsedPackage, gids, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA, System.currentTimeMillis(), System.currentTimeMillis(), null, packageUserState});

            if (pi == null) return;
            // The plugin package reports a fixed signing certificate
            pi.signatures = new Signature[1];
            pi.signatures[0] = new Signature("30820257308201c0a00302010202045024c1f3300d06092a864886f70d01010505003070310b300906035504061302636e31123010060355040813096775616e67646f6e673111300f060355040713087368656e7a68656e31123010060355040a13096c75746f6e676e657431123010060355040b13096c75746f6e676e657431123010060355040313096c75746f6e676e6574301e170d3132303831303038313032375a170d3337303830343038313032375a3070310b300906035504061302636e31123010060355040813096775616e67646f6e673111300f060355040713087368656e7a68656e31123010060355040a13096c75746f6e676e657431123010060355040b13096c75746f6e676e657431123010060355040313096c75746f6e676e657430819f300d06092a864886f70d010101050003818d003081890281810095568a60cc3ab71efe89b7b59867d5cf742765bd8c1cc6a7ed1d7565f7853bb01bea6856355589ec9d8930cdafa91f02a5dc8cd89fde980de4d81d83ea05f7ae4df9749872a45f52e3cabf765d64e401ed0155cde3e1efa88ac8c859163a24fb0da0f4c864c685ab4404c7a1532176448410dc37d95f6967fbf8ec0e9b08f0290203010001300d06092a864886f70d0101050500038181006977dc4f7ccd8e05ff0db82b813f19a32ead6396a5ab272019f6fb2f8827a6b22938a806389d8c8847b5f039eab844ae6560de8fd7f402de96e4debe78b84716fc4fcc2361ff8f337933ba1220394d240c55c8417df43ed2d95629559c09125ae5adbe37993b87ef16b4f34c1db282ede11cc5ec1d278c47e0982c01df6376c6");

            PackageRecord pr = PluginRegistry.packages.get(packageName);
            if (pr == null) {
                pr = new PackageRecord();
                PluginRegistry.packages.put(packageName, pr);
            }

            pr.packageInfo = pi;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void collectPermissions() {
        if (parsedPackage == null) {
            return;
        }

        List<?> permissions = (List<?>) ReflectUtils.getFieldValue(packageClass, "permissions", parsedPackage);
        if (permissions == null)
            return;

        for (Object permission : permissions) {
            PermissionInfo pi = (PermissionInfo) ReflectUtils.invokeMethod(packageParserClass, "generatePermissionInfo", parserInstance, new Class[]
                {permissionClass, int.class}, new Object[]{permission, 0});

            PackageRecord pr = PluginRegistry.packages.get(packageName);
            if (pr == null) {
                pr = new PackageRecord();
                PluginRegistry.packages.put(packageName, pr);
            }
            pr.permissions.add(pi);
        }
    }

    @Override
    protected void collectProviders() {
        if (parsedPackage == null) {
            return;
        }

        List<?> providers = (List<?>) ReflectUtils.getFieldValue(packageClass, "providers", parsedPackage);
        if (providers == null)
            return;

        for (Object provider : providers) {
            ProviderInfo pi = (ProviderInfo) ReflectUtils.invokeMethod(packageParserClass, "generateProviderInfo", parserInstance, new Class[]
                {providerClass, int.class, packageUserStateClass, int.class}, new Object[]{provider, 0, packageUserState, userId});

            PackageRecord pr = PluginRegistry.packages.get(packageName);
            if (pr == null) {
                pr = new PackageRecord();
                PluginRegistry.packages.put(packageName, pr);
            }
            pr.providers.add(pi);
        }
    }

    @Override
    protected void collectReceivers() {
        if (parsedPackage == null) {
            return;
        }

        List<Object> receivers = (List<Object>) ReflectUtils.getFieldValue(packageClass, "receivers", parsedPackage);

        if (receivers == null) {
            return;
        }

        for (Object receiver : receivers) {
            ActivityInfo ai = (ActivityInfo) ReflectUtils.invokeMethod(packageParserClass, "generateActivityInfo", parserInstance, new Class[]
                {activityClass, int.class, packageUserStateClass, int.class}, new Object[]{receiver, 0, packageUserState, userId});

            final ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = ai;

            List<IntentFilter> intentFilters = (List<IntentFilter>) ReflectUtils.getFieldValue(activityClass, "intents", receiver);
            for (IntentFilter intentFilter : intentFilters) {

                if (resolveInfo.filter == null) {
                    resolveInfo.filter = intentFilter;
                } else {
                    Iterator<String> actions = intentFilter.actionsIterator();
                    if (actions != null) {
                        while (actions.hasNext()) {
                            resolveInfo.filter.addAction(actions.next());
                        }
                    }
                    Iterator<String> categories = intentFilter.categoriesIterator();
                    if (categories != null) {
                        while (categories.hasNext()) {
                            resolveInfo.filter.addCategory(categories.next());
                        }
                    }
                }
            }

            PackageRecord pr = PluginRegistry.packages.get(packageName);
            if (pr == null) {
                pr = new PackageRecord();
                PluginRegistry.packages.put(packageName, pr);
            }

            pr.receivers.add(resolveInfo);
        }
    }


    @Override
    protected void collectServices() {
        if (parsedPackage == null) {
            return;
        }

        List<Object> services = (List<Object>) ReflectUtils.getFieldValue(packageClass, "services", parsedPackage);

        if (services == null) {
            return;
        }

        for (Object service : services) {
            ServiceInfo si = (ServiceInfo) ReflectUtils.invokeMethod(packageParserClass, "generateServiceInfo", parserInstance, new Class[]
                {serviceClass, int.class, packageUserStateClass, int.class}, new Object[]{service, 0, packageUserState, userId});

            final ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.serviceInfo = si;

            List<IntentFilter> intentFilters = (List<IntentFilter>) ReflectUtils.getFieldValue(serviceClass, "intents", service);
            for (IntentFilter intentFilter : intentFilters) {

                if (resolveInfo.filter == null) {
                    resolveInfo.filter = intentFilter;
                } else {
                    Iterator<String> actions = intentFilter.actionsIterator();
                    if (actions != null) {
                        while (actions.hasNext()) {
                            resolveInfo.filter.addAction(actions.next());
                        }
                    }
                    Iterator<String> categories = intentFilter.categoriesIterator();
                    if (categories != null) {
                        while (categories.hasNext()) {
                            resolveInfo.filter.addCategory(categories.next());
                        }
                    }
                }
            }

            PackageRecord pr = PluginRegistry.packages.get(packageName);
            if (pr == null) {
                pr = new PackageRecord();
                PluginRegistry.packages.put(packageName, pr);
            }

            pr.services.add(resolveInfo);
        }
    }
}
