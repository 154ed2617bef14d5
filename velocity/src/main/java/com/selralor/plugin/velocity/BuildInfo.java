/*
 * Holds the plugin version, used by the plugin annotation, the service and the update check.
 */
package com.selralor.plugin.velocity;

/**
 * The plugin's version.
 */
final class BuildInfo {

    static final String VERSION = "1.1.0";

    private BuildInfo() {}
}
