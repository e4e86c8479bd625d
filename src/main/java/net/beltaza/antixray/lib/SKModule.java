/*
 * Base of the plugin: a JavaPlugin that can switch itself off, e.g. when its start failed.
 */
package net.beltaza.antixray.lib;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class SKModule extends JavaPlugin {

    /** Schaltet dieses Plugin ueber den Plugin-Manager ab. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
