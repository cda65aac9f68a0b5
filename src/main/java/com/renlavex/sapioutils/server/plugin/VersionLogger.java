/*
 * Writes one info line each time an instance is constructed, giving the file path of the code
 * source the class was loaded from and the implementation version of its package; a missing
 * manifest entry prints as null.
 */
package com.renlavex.sapioutils.server.plugin;

import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.util.LogWriter;

import java.net.URL;

/**
 * Logs the plugin Jar path and build version.
 */
public class VersionLogger extends DefaultServerPlugin {

    private static LogWriter logWriter = new LogWriter("SapioUtils VersionLogger");

    public VersionLogger() {
        Package pluginPackage = getClass().getPackage();
        URL pluginRootLocation = getClass().getProtectionDomain().getCodeSource().getLocation();

        logWriter.logInfo("Plugin Jar: " + pluginRootLocation.getFile() +
                " (Version " + pluginPackage.getImplementationVersion() + ")");
    }
}
