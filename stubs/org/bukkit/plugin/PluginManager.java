// Stand-in for the Bukkit server's plug-in manager: it only disables a plug-in.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
