package com.torrono.tv.lib.plugin.stub;

/**
 * Puppet service of process :P00.
 */
public class StubService {
    public static class P00 extends AbstractService {
    }
}
