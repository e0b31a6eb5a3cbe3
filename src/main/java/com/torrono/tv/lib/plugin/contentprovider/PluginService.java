/*
 * Runs a plugin framework's bookkeeping behind a ContentProvider, reached only through call(),
 * which sends each string method name to a private handler. The handlers read and change static
 * maps in PluginRegistry: packages holds installed plugin records, staticProcesses holds free stub
 * process slots by process name, runningPackages holds the slots now bound to a plugin package,
 * processNames maps process name to plugin package, and puppetActivities maps a plugin activity
 * class to the stub activity standing in for it. The selectPuppet methods move a slot from
 * staticProcesses into runningPackages and processNames, and retrieveRunningProcesses moves it
 * back and frees its stubs. Every call waits until PluginRegistry.ready is true.
 */
package com.torrono.tv.lib.plugin.contentprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.torrono.tv.lib.plugin.biz.PluginInstaller;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.registry.PackageRecord;
import com.torrono.tv.lib.plugin.reflect.HostVersion;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;
import com.torrono.tv.lib.plugin.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PluginService extends ContentProvider
{
    private static final String TAG = PluginService.class.getSimpleName();
    
    /**
     * Each handler reads its own keys from extras and returns a Bundle with its own key, or null
     * when nothing matches.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        //wait until global registry ready
        if (!PluginRegistry.ready)
        {
            // While the registry is not ready, each attempt sleeps 200 ms and then calls itself
            // again, so the caller blocks until ready turns true; an interrupt only prints its
            // trace and the retry still happens.
            Logger.logError(TAG, "provider is not yet prepared!");
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return call(method, arg, extras);
        }

        //query activity info
        if ("resolveActivityInfo".equals(method))
        {
            return resolveActivityInfo(extras);
        }
        //check activity info
        else if ("checkIfPluginActivity".equals(method))
        {
            return findPluginActivityInfo(extras);
        }

        //check service info
        else if ("checkIfPluginService".equals(method))
        {
            return findPluginServiceInfo(extras);
        }

        //select activity as process host
        else if ("selectPuppetActivity".equals(method))
        {
            return selectPuppetActivity(extras);
        }

        //query intent activity
        else if ("queryIntentActivities".equals(method))
        {
            return queryIntentActivities(extras);
        }

        //recycle puppet activity
        else if ("callActivityOnDestroy".equals(method))
        {
            // clearPuppetActivity's result is not returned here, so this branch falls through to
            // the final null like any unknown name.
            clearPuppetActivity(extras);
        }

        //query service
        else if ("selectPuppetService".equals(method))
        {
            return selectPuppetService(extras);
        }

        //query service
        else if ("resolveServiceInfo".equals(method))
        {
            return resolveServiceInfo(extras);
        }

        //query provider
        else if ("resolveProviderInfo".equals(method))
        {
            return resolveProviderInfo(extras);
        }

        //query provider
        else if ("selectPuppetProviderAuthority".equals(method))
        {
            return selectPuppetProviderAuthority(extras);
        }

        //query apk info
        else if ("resolvePackageInfo".equals(method))
        {
            return resolvePackageInfo(extras);
        }

        //query application info
        else if ("resolveApplicationInfo".equals(method))
        {
            return resolveApplicationInfo(extras);
        }

        //query receiver
        else if ("getReceiverList".equals(method))
        {
            return getReceiverList(extras);
        }

        //install plugin
        else if ("installPlugin".equals(method))
        {
            return installPlugin(extras);
        }
        //uninstall plugin
        else if ("uninstallPlugin".equals(method))
        {
            return uninstallPlugin(extras);
        }
        //query plugin
        else if ("checkIfPluginInstalled".equals(method))
        {
            return isPluginInstalled(extras);
        }

        //get plugin apk path
        else if ("getPluginApkPath".equals(method))
        {
            return getPluginApkPath(extras);
        }

        //get local plugin dir
        else if ("getPluginDir".equals(method))
        {
            return getPluginDir(extras);
        }

        //get running processes
        else if ("getRunningProcesses".equals(method))
        {
            return getRunningProcesses(extras);
        }

        //retrieve running processes
        else if ("retrieveRunningProcesses".equals(method))
        {
            return retrieveRunningProcesses(extras);
        }

        //terminate host process
        else if ("terminateHostProcess".equals(method))
        {
            return terminateHostProcess(extras);
        }

        //query keep alive service
        else if ("selectKeepAliveService".equals(method))
        {
            return selectKeepAliveService(extras);
        }

        //query host version code
        else if ("getHostVersionCode".equals(method))
        {
            return getHostVersionCode(extras);
        }

        //query process name
        else if ("getPluginProcessName".equals(method))
        {
            return getPluginProcessName(extras);
        }

        //query package name
        else if ("getPluginPackageName".equals(method))
        {
            return getPluginPackageName(extras);
        }

        // Unknown method names, and callActivityOnDestroy, get null.
        return null;
    }

    /**
     * Frees the stub that stood in for a destroyed plugin activity so selectPuppetActivity can
     * hand it out again; it only acts when the component's package is bound to a running slot, and
     * it always returns null.
     */
    private Bundle clearPuppetActivity(Bundle extras)
    {
        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("component"))
        {
            return null;
        }

        ComponentName component = extras.getParcelable("component");
        if (component == null || TextUtils.isEmpty(component.getPackageName()))
        {
            return null;
        }

        String pkgName = component.getPackageName();

        if (PluginRegistry.runningPackages.containsKey(pkgName))
        {
            PackageRecord record = PluginRegistry.runningPackages.get(pkgName);
            // The stub is found through the plugin activity's class name, which
            // selectPuppetActivity stored as the key.
            String puppetName = PluginRegistry.puppetActivities.get(component.getClassName());
            if (!TextUtils.isEmpty(puppetName))
            {
                // The start-up stub returns before re-enabling and before the mapping is removed,
                // so it stays disabled and mapped until retrieveRunningProcesses releases the
                // whole slot.
                if ("com.torrono.tv.lib.plugin.stub.StubActivity$P00$StartUp".equals(puppetName))
                {
                    return null;
                }

                // Stubs in a running record are matched by name; setting enabled back to true
                // makes the stub a candidate again in selectPuppetActivity's enabled check.
                for (ResolveInfo info : record.activities)
                {
                    if (info.activityInfo.name.equals(puppetName))
                    {
                        info.activityInfo.enabled = true;
                        break;
                    }
                }
            }

            // The mapping is removed even when no stub name was found, so a later launch of the
            // same class gets a fresh stub instead of the cached one.
            PluginRegistry.puppetActivities.remove(component.getClassName());
        }
        return null;
    }

    /**
     * Looks up the declared ActivityInfo for an explicit intent's target, so a caller can tell
     * whether the target is a plugin activity; implicit intents and unknown packages give null.
     */
    private Bundle findPluginActivityInfo(Bundle extras)
    {
        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("intent"))
        {
            return null;
        }

        Intent intent = extras.getParcelable("intent");
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            return null;
        }

        if (!PluginRegistry.packages.containsKey(component.getPackageName()))
        {
            return null;
        }

        PackageRecord record = PluginRegistry.packages.get(component.getPackageName());
        if (record == null)
        {
            return null;
        }
        // Linear search over the plugin's activities; both package and class name must match, and
        // the first match wins.
        for (ResolveInfo info : record.activities)
        {
            ActivityInfo activityInfo = info.activityInfo;

            if (activityInfo.packageName.equals(component.getPackageName()) && activityInfo.name.equals(component.getClassName()))
            {
                Bundle result = new Bundle();
                result.putParcelable("activityInfo", activityInfo);
                return result;
            }
        }

        return null;
    }

    /**
     * Same lookup as findPluginActivityInfo but over the plugin's declared services, returned
     * under "serviceInfo".
     */
    private Bundle findPluginServiceInfo(Bundle extras)
    {
        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("intent"))
        {
            return null;
        }

        Intent intent = extras.getParcelable("intent");
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            return null;
        }

        if (!PluginRegistry.packages.containsKey(component.getPackageName()))
        {
            return null;
        }

        PackageRecord record = PluginRegistry.packages.get(component.getPackageName());
        if (record == null)
        {
            return null;
        }
        for (ResolveInfo info : record.services)
        {
            ServiceInfo serviceInfo = info.serviceInfo;

            if (serviceInfo.packageName.equals(component.getPackageName()) && serviceInfo.name.equals(component.getClassName()))
            {
                Bundle result = new Bundle();
                result.putParcelable("serviceInfo", serviceInfo);
                return result;
            }
        }

        return null;
    }

    /**
     * Reports whether the plugin root directory has an entry named exactly the given package name;
     * a missing key compares against the empty string, and a root that is not a directory gives
     * false.
     */
    private Bundle isPluginInstalled(Bundle param)
    {
        Bundle result = new Bundle();

        String pluginApkName = param.getString("pluginPackageName", "");

        String dir = PluginPaths.getPluginRootDir(getContext());
        File file = new File(dir);
        String[] files;
        if (file.isDirectory())
        {
            files = file.list();
            // Only entry names are compared, so a file or folder with that name counts as
            // installed whatever it holds.
            for (String file1 : files)
            {
                if (file1.equals(pluginApkName))
                {
                    result.putBoolean("result", true);
                    return result;
                }
            }
        }

        result.putBoolean("result", false);

        return result;
    }

    /**
     * Returns the plugin's declared receivers under "receiverList", or null when the package is
     * unknown or declares none.
     */
    private Bundle getReceiverList(Bundle extras)
    {
        Bundle bundle = null;

        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("packageName"))
        {
            return null;
        }

        String pkgName = extras.getString("packageName");
        if (!PluginRegistry.packages.containsKey(pkgName))
        {
            return null;
        }
        PackageRecord manifest = PluginRegistry.packages.get(pkgName);

        List<ResolveInfo> list = manifest.receivers;
        if (list != null && list.size() > 0)
        {
            bundle = new Bundle();
            // The cast requires the record's receivers list to be an ArrayList, since a Bundle
            // only stores ArrayList parcelables.
            bundle.putParcelableArrayList("receiverList", (ArrayList<ResolveInfo>) list);
            return bundle;
        }

        return bundle;
    }

    /**
     * Returns the plugin's ApplicationInfo with its paths pointed at the locations PluginPaths
     * computes for that package.
     */
    private Bundle resolveApplicationInfo(Bundle extras)
    {
        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("packageName"))
        {
            return null;
        }

        String pkgName = extras.getString("packageName");
        if (!PluginRegistry.packages.containsKey(pkgName))
        {
            return null;
        }

        ApplicationInfo info = PluginRegistry.packages.get(pkgName).packageInfo.applicationInfo;
        if (info != null)
        {
            // These assignments change the stored ApplicationInfo in place, so the registry record
            // keeps the rewritten paths after this call returns.
            info.sourceDir = PluginPaths.getBaseApkPath(getContext(), pkgName);
            info.publicSourceDir = PluginPaths.getBaseApkPath(getContext(), pkgName);
            info.dataDir = PluginPaths.getDataDir(getContext(), pkgName);
            info.nativeLibraryDir = PluginPaths.getLibDir(getContext(), pkgName);
            Bundle result = new Bundle();
            result.putParcelable("applicationInfo", info);
            return result;
        }
        return null;
    }

    /**
     * Returns the stored PackageInfo for an installed plugin under "packageInfo"; null for unknown
     * packages or a record without one.
     */
    private Bundle resolvePackageInfo(Bundle extras)
    {
        Bundle bundle = null;

        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("packageName"))
        {
            return null;
        }

        String pkgName = extras.getString("packageName");
        if (!PluginRegistry.packages.containsKey(pkgName))
        {
            return null;
        }
        PackageInfo info = PluginRegistry.packages.get(pkgName).packageInfo;
        if (info != null)
        {
            bundle = new Bundle();
            bundle.putParcelable("packageInfo", info);
            return bundle;
        }

        return bundle;
    }

    /**
     * Finds the provider whose authority equals the given string exactly, searching every
     * installed package; the first match the map's iteration yields is returned.
     */
    private Bundle resolveProviderInfo(Bundle extras)
    {
        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("authorities"))
        {
            return null;
        }

        String authorities = extras.getString("authorities");
        for (Map.Entry<String, PackageRecord> entry : PluginRegistry.packages.entrySet())
        {
            PackageRecord manifest = entry.getValue();
            if (manifest.providers.size() > 0)
            {
                for (ProviderInfo info : manifest.providers)
                {
                    if (info.authority.equals(authorities))
                    {
                        Bundle result = new Bundle();
                        result.putParcelable("providerInfo", info);
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Picks an authority to route provider calls through: the first provider of the first running
     * slot, or, when nothing is running, of the first free static slot. Unlike the other select
     * methods it binds nothing and moves no slot.
     */
    private synchronized Bundle selectPuppetProviderAuthority(Bundle extras)
    {
        if (PluginRegistry.runningPackages.size() > 0)
        {
            Map.Entry<String, PackageRecord> entry = PluginRegistry.runningPackages.entrySet().iterator().next();
            PackageRecord manifest = entry.getValue();
            if (manifest != null && manifest.providers.size() > 0)
            {
                ProviderInfo info = manifest.providers.get(0);
                if (info != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("authority", info.authority);
                    return bundle;
                }
            }
        }

        if (PluginRegistry.staticProcesses.size() > 0)
        {
            Map.Entry<String, PackageRecord> entry = PluginRegistry.staticProcesses.entrySet().iterator().next();
            PackageRecord manifest = entry.getValue();
            if (manifest != null && manifest.providers.size() > 0)
            {
                ProviderInfo info = manifest.providers.get(0);
                if (info != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("authority", info.authority);
                    return bundle;
                }
            }
        }

        return null;
    }

    /**
     * Resolves a plugin service by class name within the component's package and returns its
     * ServiceInfo; the package name of the service entry itself is not compared.
     */
    private Bundle resolveServiceInfo(Bundle extras)
    {
        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("component"))
        {
            return null;
        }

        ComponentName name = extras.getParcelable("component");

        if (!PluginRegistry.packages.containsKey(name.getPackageName()))
        {
            return null;
        }

        PackageRecord manifest = PluginRegistry.packages.get(name.getPackageName());
        for (ResolveInfo info : manifest.services)
        {
            if (info.serviceInfo.name.equals(name.getClassName()))
            {
                Bundle result = new Bundle();
                result.putParcelable("serviceInfo", info.serviceInfo);
                return result;
            }
        }

        return null;
    }

    /**
     * Resolves an intent to at most one plugin activity, returned as a one-element list under
     * "resolveInfoList"; intents aimed at the host package, or at a package not installed as a
     * plugin, give null.
     */
    private Bundle queryIntentActivities(Bundle extras)
    {
        Bundle bundle = null;
        if (extras == null || !extras.containsKey("intent"))
        {
            return bundle;
        }

        Intent intent = extras.getParcelable("intent");

        if (isHostPackage(intent.getPackage()))
        {
            return bundle;
        }

        PackageRecord manifest = PluginRegistry.packages.get(intent.getPackage());
        if (manifest == null)
        {
            return null;
        }

        out:
        for (ResolveInfo info : manifest.activities)
        {
            // An explicit component is tried against each entry first; when it does not match,
            // that same entry still goes through the filter test below, so an explicit intent can
            // resolve to a different activity that matches its action and a category.
            if (intent.getComponent() != null)
            {
                ComponentName component = intent.getComponent();

                if (info.activityInfo.packageName.equals(component.getPackageName()) && info.activityInfo.name.equals(component.getClassName()))
                {
                    ArrayList<ResolveInfo> infos = new ArrayList<ResolveInfo>(0);
                    infos.add(info);
                    bundle = new Bundle();
                    bundle.putParcelableArrayList("resolveInfoList", infos);
                    return bundle;
                }
            }

            IntentFilter filter = info.filter;
            // The filter path needs the action to be in the filter and at least one of the
            // intent's categories to be in it as well; an intent with no categories never matches
            // here. For example an intent with action VIEW and category DEFAULT matches a filter
            // that lists both.
            if (filter != null && filter.hasAction(intent.getAction()) && intent.getCategories() != null)
            {
                for (String category : intent.getCategories())
                {
                    if (info.filter.hasCategory(category))
                    {
                        // The registry's own ResolveInfo is filled in and returned, so these
                        // fields stay set on the stored entry.
                        info.isDefault = true;
                        info.resolvePackageName = info.activityInfo.packageName;
                        info.icon = info.activityInfo.icon;
                        info.labelRes = info.activityInfo.labelRes;
                        // IntentFilter.match with resolve set to true yields the match category
                        // and type bits, or a negative code when the full match fails.
                        info.match = info.filter.match(getContext().getContentResolver(), intent, true, "");
                        ArrayList<ResolveInfo> infos = new ArrayList<ResolveInfo>(0);
                        infos.add(info);
                        bundle = new Bundle();
                        bundle.putParcelableArrayList("resolveInfoList", infos);
                        // Leaving the outer loop returns the first matching activity only.
                        break out;
                    }
                }
            }
        }

        return bundle;
    }

    /**
     * Returns the ActivityInfo for a plugin activity by class name, with its applicationInfo paths
     * set to the plugin's PluginPaths locations.
     */
    private Bundle resolveActivityInfo(Bundle extras)
    {
        if (extras == null)
        {
            return null;
        }

        if (!extras.containsKey("component"))
        {
            return null;
        }

        ComponentName component = extras.getParcelable("component");

        if (!PluginRegistry.packages.containsKey(component.getPackageName()))
        {
            return null;
        }

        PackageRecord manifest = PluginRegistry.packages.get(component.getPackageName());
        for (ResolveInfo info : manifest.activities)
        {
            ActivityInfo activityInfo = info.activityInfo;

            // The paths are rewritten on every activity visited before the match, not only on the
            // returned one, and on the stored objects themselves.
            activityInfo.applicationInfo.sourceDir = PluginPaths.getBaseApkPath(getContext(), component.getPackageName());
            activityInfo.applicationInfo.publicSourceDir = PluginPaths.getBaseApkPath(getContext(), component.getPackageName());
            activityInfo.applicationInfo.dataDir = PluginPaths.getDataDir(getContext(), component.getPackageName());
            activityInfo.applicationInfo.nativeLibraryDir = PluginPaths.getLibDir(getContext(), component.getPackageName());

            if (activityInfo.name.equals(component.getClassName()))
            {
                Bundle result = new Bundle();
                result.putParcelable("activityInfo", activityInfo);
                return result;
            }
        }

         return null;
    }

    /**
     * True only when pkg is this provider's own package name; a null pkg gives false.
     */
    private boolean isHostPackage(String pkg)
    {
        return getContext().getPackageName().equals(pkg);
    }

    /**
     * The data operations below do nothing; the provider is only used through call().
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    /**
     * Picks the stub service that will host a plugin service. It is synchronized, like
     * selectPuppetActivity, selectPuppetProviderAuthority and retrieveRunningProcesses, so these
     * four do not interleave on this provider instance.
     */
    private synchronized Bundle selectPuppetService(Bundle extras)
    {
        if (extras == null || !extras.containsKey("serviceInfo"))
        {
            return null;
        }

        ServiceInfo temp = extras.getParcelable("serviceInfo");

        // A package already bound to a slot reuses that slot's first service stub, so each slot
        // offers one stub service to whichever plugin holds it.
        if (PluginRegistry.runningPackages.containsKey(temp.packageName))
        {
            PackageRecord manifest = PluginRegistry.runningPackages.get(temp.packageName);
            if (manifest != null)
            {
                List<ResolveInfo> infos = manifest.services;
                Bundle result = new Bundle();
                result.putParcelable("component", new ComponentName(infos.get(0).serviceInfo.packageName, infos.get(0).serviceInfo.name));
                return result;
            }
        }

        // Otherwise the first free slot is bound to the package: it is moved from staticProcesses
        // to runningPackages and its process name is recorded, so later calls for this package
        // stay in the same process.
        if (PluginRegistry.staticProcesses.size() > 0)
        {
            Map.Entry<String, PackageRecord> entry = PluginRegistry.staticProcesses.entrySet().iterator().next();
            String processName = entry.getKey();
            PackageRecord manifest = entry.getValue();

            ResolveInfo info = manifest.services.get(0);

            PluginRegistry.runningPackages.put(temp.packageName, manifest);
            PluginRegistry.staticProcesses.remove(processName);
            PluginRegistry.processNames.put(processName, temp.packageName);

            Bundle result = new Bundle();
            result.putParcelable("component", new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            return result;
        }

        // Reached only when the package holds no slot and no free slot is left.
        Logger.logError(TAG, "running out of process!");

        return null;
    }

    /**
     * Picks the stub activity that will host a plugin activity, trying in order the start-up stub,
     * a cached stub, a free stub in the package's own slot, and then a new slot; every hit records
     * puppetActivities[plugin class] = stub name.
     */
    private synchronized Bundle selectPuppetActivity(Bundle extras)
    {
        if (extras != null && extras.containsKey("activityInfo"))
        {
            ActivityInfo temp = extras.getParcelable("activityInfo");

            Logger.logError(TAG, "starting up：" + temp.packageName + "/" + temp.name);
            Logger.logError(TAG, "static size：" + PluginRegistry.staticProcesses.size());
            Logger.logError(TAG, "running size：" + PluginRegistry.runningPackages.size());

            // When no slot is running, the slot named host package plus ":P00" is bound to this
            // package and its StartUp stub is used, whatever the activity's launch mode.
            if (PluginRegistry.runningPackages == null || PluginRegistry.runningPackages.size() <= 0)
            {
                String processName = getContext().getPackageName() + ":P00";
                PackageRecord record = PluginRegistry.staticProcesses.get(processName);
                if (record != null)
                {
                    for (ResolveInfo info : record.activities)
                    {
                        if ("com.torrono.tv.lib.plugin.stub.StubActivity$P00$StartUp".equals(info.activityInfo.name))
                        {
                            // Disabling the start-up stub keeps the enabled-stub search from
                            // handing it out again; clearPuppetActivity also leaves it disabled.
                            info.activityInfo.enabled = false;
                            PluginRegistry.puppetActivities.put(temp.name, info.activityInfo.name);
                            PluginRegistry.runningPackages.put(temp.packageName, record);
                            PluginRegistry.staticProcesses.remove(processName);
                            PluginRegistry.processNames.put(processName, temp.packageName);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("component", new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                            Logger.logError(TAG, "select startup puppet activity：" + info.activityInfo.name);
                            return bundle;
                        }
                    }
                }
            }
            //is reused activity
            PackageRecord running = PluginRegistry.runningPackages.get(temp.packageName);
            // A singleTask or singleInstance class that already holds a stub gets that same stub
            // back, so repeated launches reach the existing instance; the package name comes from
            // the running record's first activity.
            if (PluginRegistry.puppetActivities.containsKey(temp.name) && (ActivityInfo.LAUNCH_SINGLE_TASK == temp.launchMode || ActivityInfo.LAUNCH_SINGLE_INSTANCE == temp.launchMode))
            {
                Bundle bundle = new Bundle();
                bundle.putParcelable("component", new ComponentName(running.activities.get(0).activityInfo.packageName, PluginRegistry.puppetActivities.get(temp.name)));
                Logger.logError(TAG, "select puppet activity from cache, running：" + PluginRegistry.puppetActivities.get(temp.name));
                return bundle;
            }

            // Within the package's own slot, a stub is taken only if its launch mode equals the
            // plugin activity's and it is still enabled.
            if (running != null)
            {
                for (ResolveInfo info : running.activities)
                {
                    if (temp.launchMode == info.activityInfo.launchMode && info.activityInfo.enabled)
                    {
                        // Non-standard stubs are disabled so each hosts one plugin activity at a
                        // time; standard stubs (LAUNCH_MULTIPLE) stay enabled and can be shared by
                        // many classes.
                        if (temp.launchMode != ActivityInfo.LAUNCH_MULTIPLE)
                        {
                            info.activityInfo.enabled = false;
                        }

                        PluginRegistry.puppetActivities.put(temp.name, info.activityInfo.name);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("component", new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        Logger.logError(TAG, "running：" + info.activityInfo.name);
                        return bundle;
                    }
                }
            }

            // With no fitting stub in the package's slot, or no slot bound yet, the first free
            // slot is bound to the package; its stub must have the same launch mode, but its
            // enabled flag is not checked here.
            if (PluginRegistry.staticProcesses.size() > 0)
            {
                Map.Entry<String, PackageRecord> entry = PluginRegistry.staticProcesses.entrySet().iterator().next();
                String processName = entry.getKey();
                PackageRecord manifest = entry.getValue();
                for (ResolveInfo info : manifest.activities)
                {
                    if (temp.launchMode == info.activityInfo.launchMode)
                    {
                        if (temp.launchMode != ActivityInfo.LAUNCH_MULTIPLE)
                        {
                            info.activityInfo.enabled = false;
                        }

                        PluginRegistry.puppetActivities.put(temp.name, info.activityInfo.name);
                        PluginRegistry.runningPackages.put(temp.packageName, manifest);
                        PluginRegistry.staticProcesses.remove(processName);
                        PluginRegistry.processNames.put(processName, temp.packageName);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("component", new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        Logger.logError(TAG, "static：" + info.activityInfo.name);

                        return bundle;
                    }
                }
            }

            // Reached when no slot has a stub of the needed launch mode, or no free slot is left.
            Logger.logError(TAG, "running out of process!!!");

            return null;
        }

        return null;
    }

    /**
     * Installs a plugin and returns the installer's int result under "result". An empty filePath
     * means installing from a base APK already at the plugin's PluginPaths location; -1 means that
     * file does not exist.
     */
    private Bundle installPlugin(Bundle param)
    {
        String pluginApkPath = param.getString("filePath", "");
        String pluginPackageName = param.getString("pluginPackageName", "");

        int result;

        if (TextUtils.isEmpty(pluginApkPath))
        {
            String apkPath = PluginPaths.getBaseApkPath(getContext(), pluginPackageName);
            File file = new File(apkPath);
            if (file.exists())
            {
                result = PluginInstaller.installExtracted(getContext(), pluginPackageName, false);
            }
            else
            {
                result = -1;
            }
        }
        else
        {
            result = PluginInstaller.installApk(getContext(), pluginApkPath, pluginPackageName, false);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("result", result);
        return bundle;
    }

    /**
     * Clears the plugin's files through PluginInstaller.clearCache and always returns null, so
     * callers get no result.
     */
    private Bundle uninstallPlugin(Bundle param)
    {
        String pkg = param.getString("pluginPackageName", "");
        PluginInstaller.clearCache(getContext(), pkg);
        return null;
    }

    /**
     * Returns the path the base APK would have for the package; the file itself is not checked for
     * existence.
     */
    private Bundle getPluginApkPath(Bundle param)
    {
        String pkg = param.getString("pluginPackageName", "");
        String path = PluginPaths.getBaseApkPath(getContext(), pkg);

        Bundle bundle = new Bundle();
        bundle.putString("pluginApkPath", path);
        return bundle;
    }

    private Bundle getPluginDir(Bundle param)
    {
        String dir = PluginPaths.getPluginRootDir(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("pluginDir", dir);
        return bundle;
    }

    /**
     * Lists the process names currently bound to a plugin package, or null when none is bound.
     */
    private Bundle getRunningProcesses(Bundle param)
    {
        if (PluginRegistry.processNames.size() > 0)
        {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("runningProcesses", new ArrayList<>(PluginRegistry.processNames.keySet()));
            return bundle;
        }

        return null;
    }

    /**
     * Releases the slot bound to a process name, reversing the select methods.
     */
    private synchronized Bundle retrieveRunningProcesses(Bundle param)
    {
        if (param != null && param.containsKey("processName"))
        {
            String name = param.getString("processName");
            String pkg = PluginRegistry.processNames.get(name);
            if (PluginRegistry.runningPackages.containsKey(pkg))
            {
                PackageRecord manifest = PluginRegistry.runningPackages.get(pkg);
                // Every puppet mapping that points at one of this slot's stubs is removed and
                // every stub is enabled again; the start-up stub is enabled only on this path.
                for (ResolveInfo info : manifest.activities)
                {
                    Iterator<Map.Entry<String, String>> iterator = PluginRegistry.puppetActivities.entrySet().iterator();
                    while (iterator.hasNext())
                    {
                        if (iterator.next().getValue().equals(info.activityInfo.name))
                        {
                            iterator.remove();
                        }
                    }

                    info.activityInfo.enabled = true;
                }

                // The record goes back into staticProcesses under the same process name, making
                // the slot free for the next selection.
                PluginRegistry.staticProcesses.put(name, manifest);
            }

            // The process name and package are unbound even when the package was not found in
            // runningPackages.
            PluginRegistry.processNames.remove(name);
            PluginRegistry.runningPackages.remove(pkg);
            Logger.logInfo(TAG, "retrieve process:" + name);
        }
        return null;
    }

    /**
     * Ends the process this provider runs in; once it ends, the return statement is not reached.
     */
    private Bundle terminateHostProcess(Bundle param)
    {
        Process.killProcess(Process.myPid());
        System.exit(0);
        return null;
    }

    /**
     * Builds the host's keep-alive service component for the first bound process, using the part
     * of its name after the colon: "host:P00" gives "KeepAliveService$P00". A name without a colon
     * gives indexOf -1, so the whole name is used.
     */
    private Bundle selectKeepAliveService(Bundle param)
    {
        Iterator<Map.Entry<String, String>> iterator = PluginRegistry.processNames.entrySet().iterator();
        if (iterator.hasNext())
        {
            Map.Entry<String, String> entry = iterator.next();
            String keepAlive = "com.torrono.tv.lib.plugin.stub.KeepAliveService$" + entry.getKey().substring(entry.getKey().indexOf(":") + 1);
            ComponentName name = new ComponentName(getContext().getPackageName(), keepAlive);
            Bundle bundle = new Bundle();
            bundle.putParcelable("componentName", name);
            return bundle;
        }

        return null;
    }

    private Bundle getHostVersionCode(Bundle param)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("versionCode", HostVersion.getVersionCode(getContext()));
        return bundle;
    }

    /**
     * Reverse lookup over processNames: returns the first process name bound to the given package,
     * or null when the package holds no slot.
     */
    private Bundle getPluginProcessName(Bundle param)
    {
        Bundle bundle = null;

        if (param != null && param.containsKey("packageName"))
        {
            Iterator<Map.Entry<String, String>> iterator = PluginRegistry.processNames.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getValue().equals(param.getString("packageName")))
                {
                    bundle = new Bundle();
                    bundle.putString("processName", entry.getKey());
                    return bundle;
                }
            }
        }
        return bundle;
    }

    /**
     * Returns the plugin package bound to a process name, or null when the name is unbound or
     * mapped to an empty value.
     */
    private Bundle getPluginPackageName(Bundle param)
    {
        Bundle bundle = null;

        if (param != null && param.containsKey("processName"))
        {
            if (PluginRegistry.processNames.containsKey(param.getString("processName")))
            {
                String pluginPackageName = PluginRegistry.processNames.get(param.getString("processName"));
                if (!TextUtils.isEmpty(pluginPackageName))
                {
                    bundle = new Bundle();
                    bundle.putString("packageName", pluginPackageName);
                    return bundle;
                }
            }
        }
        return bundle;
    }
}
