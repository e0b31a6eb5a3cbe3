/*
 * Acts as a content provider that passes each call on to a plugin's provider, chosen by the URI
 * authority. A caller may wrap the real address in a "target" query parameter, which then replaces
 * the whole URI before routing. The first call for an authority asks the PluginRegistry provider
 * for its ProviderInfo. It then loads the plugin class from the plugin's APK with a new
 * PluginClassLoader, attaches it and caches it in providers, and later calls reuse the cached
 * instance. All five data methods repeat these steps and are synchronized, so only one thread at a
 * time reads or fills the cache.
 */
package com.torrono.tv.lib.plugin.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torrono.tv.lib.plugin.loader.PluginClassLoader;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;

import dalvik.system.DexClassLoader;

import java.util.HashMap;
import java.util.Map;

public class AbstractContentProvider extends ContentProvider {

    /**
     * Maps a resolved authority to its loaded plugin provider. Entries are only added here, so a
     * provider stays for the life of this stub.
     */
    protected Map<String, ContentProvider> providers = new HashMap<String, ContentProvider>(3);

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String rawUri = uri.getQueryParameter("target");
        if(!TextUtils.isEmpty(rawUri)) {
            uri = Uri.parse("content://" + rawUri);
        }
        // The lookup uses the authority after the target replacement, so wrapped and direct calls
        // for one authority share one provider.
        if(providers.containsKey(uri.getAuthority())) {
            ContentProvider provider = providers.get(uri.getAuthority());
            return provider.delete(uri, selection, selectionArgs);
        } else {
            Bundle extras = new Bundle();
            extras.putString("authorities", uri.getAuthority());
            // The PluginService provider maps the authority to a ProviderInfo. When it has none, nothing is
            // loaded and -1 is returned.
            Bundle result = getContext().getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI),
                    "resolveProviderInfo", null, extras);
            if (result != null && result.containsKey("providerInfo")) {
                ProviderInfo info = result.getParcelable("providerInfo");
                // All three paths are looked up by the plugin's package name and passed to the
                // class loader in this order.
                String baseApk = PluginPaths.getBaseApkPath(getContext(), info.packageName);
                String cacheDir = PluginPaths.getDalvikCacheDir(getContext(), info.packageName);
                String libDir = PluginPaths.getLibDir(getContext(), info.packageName);

                // The parent is the system class loader's parent, so classes not in the plugin APK
                // come from the boot path, not from the host app. Each load builds its own loader,
                // so two authorities from one plugin get separate copies of its classes.
                DexClassLoader classLoader = new PluginClassLoader(baseApk, cacheDir, libDir, ClassLoader
                        .getSystemClassLoader().getParent());
                try {
                    Class<?> loadClass = classLoader.loadClass(info.name);
                    // Needs a public no-argument constructor on the plugin's provider class.
                    ContentProvider provider = (ContentProvider) loadClass.newInstance();
                    // attachInfo gives the provider this stub's context and its ProviderInfo, and
                    // calls the provider's onCreate.
                    provider.attachInfo(getContext(), info);
                    providers.put(uri.getAuthority(), provider);
                    return provider.delete(uri, selection, selectionArgs);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned when the registry has no ProviderInfo for the authority or the class could not
        // be loaded or created.
        return -1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        // Resolves and loads the provider by the same steps as delete.
        String rawUri = uri.getQueryParameter("target");
        if(!TextUtils.isEmpty(rawUri)) {
            uri = Uri.parse("content://" + rawUri);
        }
        if(providers.containsKey(uri.getAuthority())) {
            ContentProvider provider = providers.get(uri.getAuthority());
            return provider.getType(uri);
        } else {
            Bundle extras = new Bundle();
            extras.putString("authorities", uri.getAuthority());
            Bundle result = getContext().getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI),
                    "resolveProviderInfo", null, extras);
            if (result != null && result.containsKey("providerInfo")) {
                ProviderInfo info = result.getParcelable("providerInfo");
                String baseApk = PluginPaths.getBaseApkPath(getContext(), info.packageName);
                String cacheDir = PluginPaths.getDalvikCacheDir(getContext(), info.packageName);
                String libDir = PluginPaths.getLibDir(getContext(), info.packageName);

                DexClassLoader classLoader = new PluginClassLoader(baseApk, cacheDir, libDir, ClassLoader
                        .getSystemClassLoader().getParent());
                try {
                    Class<?> loadClass = classLoader.loadClass(info.name);
                    ContentProvider provider = (ContentProvider) loadClass.newInstance();
                    provider.attachInfo(getContext(), info);
                    providers.put(uri.getAuthority(), provider);
                    return provider.getType(uri);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when no provider could be resolved or loaded for the authority.
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Routes the call through the same target replacement, cache and lazy loading as delete.
        String rawUri = uri.getQueryParameter("target");
        if(!TextUtils.isEmpty(rawUri)) {
            uri = Uri.parse("content://" + rawUri);
        }
        if(providers.containsKey(uri.getAuthority())) {
            ContentProvider provider = providers.get(uri.getAuthority());
            return provider.insert(uri, values);
        } else {
            Bundle extras = new Bundle();
            extras.putString("authorities", uri.getAuthority());
            Bundle result = getContext().getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI),
                    "resolveProviderInfo", null, extras);
            if (result != null && result.containsKey("providerInfo")) {
                ProviderInfo info = result.getParcelable("providerInfo");
                String baseApk = PluginPaths.getBaseApkPath(getContext(), info.packageName);
                String cacheDir = PluginPaths.getDalvikCacheDir(getContext(), info.packageName);
                String libDir = PluginPaths.getLibDir(getContext(), info.packageName);

                DexClassLoader classLoader = new PluginClassLoader(baseApk, cacheDir, libDir, ClassLoader
                        .getSystemClassLoader().getParent());
                try {
                    Class<?> loadClass = classLoader.loadClass(info.name);
                    ContentProvider provider = (ContentProvider) loadClass.newInstance();
                    provider.attachInfo(getContext(), info);
                    providers.put(uri.getAuthority(), provider);
                    return provider.insert(uri, values);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when no provider could be resolved or loaded.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Uses the same target replacement, cache and lazy loading as delete.
        String rawUri = uri.getQueryParameter("target");
        if(!TextUtils.isEmpty(rawUri)) {
            uri = Uri.parse("content://" + rawUri);
        }
        if(providers.containsKey(uri.getAuthority())) {
            ContentProvider provider = providers.get(uri.getAuthority());
            return provider.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            Bundle extras = new Bundle();
            extras.putString("authorities", uri.getAuthority());
            Bundle result = getContext().getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI),
                    "resolveProviderInfo", null, extras);
            if (result != null && result.containsKey("providerInfo")) {
                ProviderInfo info = result.getParcelable("providerInfo");
                String baseApk = PluginPaths.getBaseApkPath(getContext(), info.packageName);
                String cacheDir = PluginPaths.getDalvikCacheDir(getContext(), info.packageName);
                String libDir = PluginPaths.getLibDir(getContext(), info.packageName);

                DexClassLoader classLoader = new PluginClassLoader(baseApk, cacheDir, libDir, ClassLoader
                        .getSystemClassLoader().getParent());
                try {
                    Class<?> loadClass = classLoader.loadClass(info.name);
                    ContentProvider provider = (ContentProvider) loadClass.newInstance();
                    provider.attachInfo(getContext(), info);
                    providers.put(uri.getAuthority(), provider);
                    return provider.query(uri, projection, selection, selectionArgs, sortOrder);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        // Callers get a null cursor when no provider could be resolved or loaded.
        return null;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Uses the same target replacement, cache and lazy loading as delete.
        String rawUri = uri.getQueryParameter("target");
        if(!TextUtils.isEmpty(rawUri)) {
            uri = Uri.parse("content://" + rawUri);
        }
        if(providers.containsKey(uri.getAuthority())) {
            ContentProvider provider = providers.get(uri.getAuthority());
            return provider.update(uri, values, selection, selectionArgs);
        } else {
            Bundle extras = new Bundle();
            extras.putString("authorities", uri.getAuthority());
            Bundle result = getContext().getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI),
                    "resolveProviderInfo", null, extras);
            if (result != null && result.containsKey("providerInfo")) {
                ProviderInfo info = result.getParcelable("providerInfo");
                String baseApk = PluginPaths.getBaseApkPath(getContext(), info.packageName);
                String cacheDir = PluginPaths.getDalvikCacheDir(getContext(), info.packageName);
                String libDir = PluginPaths.getLibDir(getContext(), info.packageName);

                DexClassLoader classLoader = new PluginClassLoader(baseApk, cacheDir, libDir, ClassLoader
                        .getSystemClassLoader().getParent());
                try {
                    Class<?> loadClass = classLoader.loadClass(info.name);
                    ContentProvider provider = (ContentProvider) loadClass.newInstance();
                    provider.attachInfo(getContext(), info);
                    providers.put(uri.getAuthority(), provider);
                    return provider.update(uri, values, selection, selectionArgs);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        // -1 for an unresolved or unloadable provider, as in delete.
        return -1;
    }

    /**
     * Nothing is set up here; each plugin provider is created on the first call for its authority.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

}
