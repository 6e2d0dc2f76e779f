/*
 * A fixed cache policy with no stored settings behind it: every query answers true, and the
 * private constructor prevents instances.
 */
package com.jalrora.eminemluckyyou;

/**
 * The cache policy: downloaded files are kept, queued downloads are resumed, and the cache may
 * always be used.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean keepDownloaded() {
        return true;
    }

    static boolean autoDownload() {
        return true;
    }

    static boolean isCacheAvailable() {
        return true;
    }
}
