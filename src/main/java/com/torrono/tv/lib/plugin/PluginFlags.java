/*
 * Holds one global mutable switch that starts as false.
 */
package com.torrono.tv.lib.plugin;

public final class PluginFlags {

    public static boolean enabled = false;

}
