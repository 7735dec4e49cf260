// Stand-in for the Bukkit server API's JavaPlugin (the game server is not rebuilt here): only
// the members that Re2Addon and the runner call.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {

    private static final Server SERVER = new Server();

    private final Logger logger = Logger.getLogger(getClass().getSimpleName());
    // The server loads a plug-in enabled; PluginManager.disablePlugin clears it.
    private boolean enabled = true;

    public void onEnable() {
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return SERVER;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
