// Stand-in for the ElvaRia Lua-scripting plug-in's API: one LuaJ Globals in which scripts run,
// and the modules that other plug-ins register there.
package org.MineLua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.lib.jse.JsePlatform;

public class ElvaRiaAPI {

    // Set while ElvaRia is enabled.
    private static ElvaRiaAPI instance;

    private final Globals globals = JsePlatform.standardGlobals();

    public static ElvaRiaAPI get() {
        return instance;
    }

    public static ElvaRiaAPI enable() {
        instance = new ElvaRiaAPI();
        return instance;
    }

    public static void disable() {
        instance = null;
    }

    public Globals getGlobals() {
        return globals;
    }

    /** Makes the module reachable as require(name) and as the global name. */
    public void registerModule(String name, LuaTable module) {
        globals.get("package").get("loaded").set(name, module);
        globals.set(name, module);
    }

    /** Runs a Lua script file in ElvaRia's globals; a Lua error raises a LuaError. */
    public void runScript(String file) {
        globals.loadfile(file).call();
    }
}
