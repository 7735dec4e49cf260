// Stand-in for the Bukkit server (the game server is not rebuilt here): it only hands out its
// plug-in manager.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public class Server {

    private final PluginManager pluginManager = new PluginManager();

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
