package com.torrono.tv.lib.plugin.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the plugin runtime, kept in the host's main process and served by the PluginService
 * provider.
 */
public class PluginRegistry {

    /**
     * The PluginService provider, whose authority the manifest declares.
     */
    public static final String PROVIDER_URI = "content://com.torrono.nldmx.PluginService";

    /**
     * Set once start-up has filled the registry.
     */
    public static volatile boolean ready = false;

    /**
     * Parsed plugin packages: package name -> its record.
     */
    public static final Map<String, PackageRecord> packages = Collections.synchronizedMap(new LinkedHashMap<String, PackageRecord>());

    /**
     * Running plugins: plugin package -> record of the puppet process it runs in.
     */
    public static final Map<String, PackageRecord> runningPackages = Collections.synchronizedMap(new LinkedHashMap<String, PackageRecord>());

    /**
     * Free puppet processes: process name -> record of that process's stub components.
     */
    public static final Map<String, PackageRecord> staticProcesses = Collections.synchronizedMap(new LinkedHashMap<String, PackageRecord>());

    /**
     * Puppet process name -> the plugin package running in it.
     */
    public static final Map<String, String> processNames = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /**
     * Plugin activity class -> the puppet activity class it runs in.
     */
    public static final Map<String, String> puppetActivities = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /**
     * Permission names that the host declares.
     */
    public static final List<String> hostPermissions = Collections.synchronizedList(new ArrayList<String>());
}
