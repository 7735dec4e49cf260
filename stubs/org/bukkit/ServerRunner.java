// Stand-in for the server's start: enables ElvaRia, loads and enables the plug-in named by
// plugin.yml, then runs the Lua script file named by the first argument in ElvaRia's globals.
package org.bukkit;

import java.io.InputStream;
import java.util.Properties;

import org.MineLua.ElvaRiaAPI;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerRunner {

    public static void main(String[] args) throws Exception {
        ElvaRiaAPI api = ElvaRiaAPI.enable();
        // plugin.yml's flat "key: value" lines read as properties.
        Properties descriptor = new Properties();
        try (InputStream in = ServerRunner.class.getResourceAsStream("/plugin.yml")) {
            descriptor.load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(descriptor.getProperty("main"))
            .getDeclaredConstructor().newInstance();
        plugin.onEnable();
        api.runScript(args[0]);
    }
}
