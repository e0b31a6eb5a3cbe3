package com.torrono.tv.lib.plugin.stub;

/**
 * Puppet provider of process :P00.
 */
public class StubProvider {
    public static class P00 extends AbstractContentProvider {
    }
}
