package com.torrono.tv.lib.plugin.registry;

import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The components of one package: a parsed plugin, or the stub components of one puppet process.
 */
public class PackageRecord {
    public PackageInfo packageInfo;
    public List<ResolveInfo> activities = new ArrayList<>();
    public List<ResolveInfo> services = new ArrayList<>();
    public List<ResolveInfo> receivers = new ArrayList<>();
    public List<ProviderInfo> providers = new ArrayList<>();
    public List<PermissionInfo> permissions = new ArrayList<>();
}
