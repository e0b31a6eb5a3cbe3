/*
 * Acts as a host service that runs plugin services inside itself. Each incoming intent carries the
 * real plugin intent under "rawIntent". Its component is resolved to a ServiceInfo through the
 * PluginRegistry provider. The plugin's package is then registered, and ActivityThread's
 * handleCreateService is called by reflection with a new PluginStub as the token. The service that
 * ActivityThread records under that token is cached by token and by class name, and later start,
 * bind and unbind calls are passed on to it. onDestroy destroys every cached plugin service and
 * empties both maps.
 */
package com.torrono.tv.lib.plugin.stub;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.torrono.tv.lib.plugin.hook.activitythread.LaunchActivityCallback;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;

import java.util.HashMap;
import java.util.Map;

public class AbstractService extends Service {

    private static final String TAG = AbstractService.class.getSimpleName();

    /**
     * Keyed by the PluginStub token that each plugin service was created under.
     */
    protected Map<IBinder, Service> serviceByBinder = new HashMap<IBinder, Service>(3);

    /**
     * Lookups use the requested component's class name, but entries are stored under info.name
     * from the registry, so they meet only when the two names match.
     */
    protected Map<String, Service> serviceByName = new HashMap<String, Service>(3);

    /**
     * Returns null when the intent or its "rawIntent" extra is missing, the registry has no
     * ServiceInfo, or ActivityThread did not record a service.
     */
    private Service loadService(Intent parcel) {
        if (parcel == null) {
            return null;
        }
        Intent intent = parcel.getParcelableExtra("rawIntent");
        if (intent == null) {
            return null;
        }
        ComponentName name = intent.getComponent();
        // A service already created for this class is handed back, not created again.
        if (serviceByName.containsKey(name.getClassName())) {
            return serviceByName.get(name.getClassName());
        }

        Bundle extras = new Bundle();
        extras.putParcelable("component", name);
        Bundle result = getApplicationContext().getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI),
                "resolveServiceInfo", null, extras);
        if (result != null && result.containsKey("serviceInfo")) {
            ServiceInfo info = result.getParcelable("serviceInfo");
            // The default compatibility info is a static field, so it is read with a null
            // instance.
            Class<?> CompatibilityInfoClass = ReflectUtils.loadClass("android.content.res.CompatibilityInfo");
            Object defaultCompatibilityInfo = ReflectUtils.getFieldValue(CompatibilityInfoClass, "DEFAULT_COMPATIBILITY_INFO",
                    null);

            Class<?> ActivityThreadClass = ReflectUtils.loadClass("android.app.ActivityThread");
            // currentActivityThread is static and returns this process's ActivityThread.
            Object activityThread = ReflectUtils.invokeMethod(ActivityThreadClass, "currentActivityThread", null, new Class<?>[]{}, new Object[]{});
            // Register a LoadedApk for the plugin package that uses the plugin's own class loader
            LaunchActivityCallback.registerPackage(getApplicationContext(), info.applicationInfo, name.getPackageName());

            // Let ActivityThread create the plugin service under a fresh token
            PluginStub stub = new PluginStub();
            // CreateServiceData is the record that handleCreateService takes. Its token,
            // compatInfo and info fields are filled so that the plugin's ServiceInfo is used.
            Class<?> data = ReflectUtils.loadClass("android.app.ActivityThread$CreateServiceData");
            Object dataObj = ReflectUtils.newInstance(data, new Class<?>[]{}, new Object[]{});
            ReflectUtils.setFieldValue(data, "token", dataObj, stub);
            ReflectUtils.setFieldValue(data, "compatInfo", dataObj, defaultCompatibilityInfo);
            ReflectUtils.setFieldValue(data, "info", dataObj, info);
            // handleCreateService builds the service class, attaches it, calls its onCreate and
            // stores it in mServices under the given token.
            ReflectUtils.invokeMethod(ActivityThreadClass, "handleCreateService", activityThread,
                    new Class<?>[]{data}, new Object[]{dataObj});

            // The new service is read back from mServices by its token. When it is absent because
            // creation failed, nothing is cached and null is returned.
            Map<IBinder, Service> mServices = (Map<IBinder, Service>) ReflectUtils.getFieldValue(ActivityThreadClass, "mServices", activityThread);
            if (mServices.containsKey(stub)) {
                Service service = mServices.get(stub);
                serviceByBinder.put(stub, service);
                serviceByName.put(info.name, service);
                return service;
            }
        }
        return null;
    }

    /**
     * The plugin service receives the wrapping intent, not the one stored under "rawIntent".
     */
    @Override
    public IBinder onBind(Intent parcel) {
        Logger.logInfo(TAG, "StubService onBind!!!");
        Intent intent = parcel.getParcelableExtra("rawIntent");
        if (intent == null) {
            return null;
        }

        ComponentName name = intent.getComponent();
        if (serviceByName.containsKey(name.getClassName())) {
            return serviceByName.get(name.getClassName()).onBind(parcel);
        } else {
            Service service = loadService(parcel);
            if (service == null) {
                return null;
            }
            return service.onBind(parcel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo(TAG, "StubService onCreate!!!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls onDestroy on each plugin service directly, because they are owned by this stub and
        // not stopped on their own.
        for (Map.Entry<String, Service> entry : serviceByName.entrySet()) {
            entry.getValue().onDestroy();
        }
        serviceByName.clear();
        serviceByBinder.clear();
        Logger.logInfo(TAG, "StubService onDestroy!!!");
    }

    /**
     * The plugin's return value is not used; this stub always answers START_STICKY, so the system
     * recreates it if it is killed after being started.
     */
    @Override
    public int onStartCommand(Intent parcel, int flags, int startId) {
        Service service = loadService(parcel);
        if (service != null) {
            service.onStartCommand(parcel, flags, startId);
        }
        Logger.logInfo(TAG, "StubService onStartCommand!!!");
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent parcel) {
        // Unbind is passed on only to a plugin service already cached under the requested class
        // name; otherwise the default answer is returned.
        Intent intent = parcel.getParcelableExtra("rawIntent");
        if (intent == null) {
            return super.onUnbind(parcel);
        }

        ComponentName name = intent.getComponent();
        if (serviceByName.containsKey(name.getClassName())) {
            return serviceByName.get(name.getClassName()).onUnbind(parcel);
        }
        Logger.logInfo(TAG, "StubService onUnbind!!!");
        return super.onUnbind(parcel);
    }

}
