/*
 * The one log line that tells the plugin and its version are enabled.
 */
package net.beltaza.antixray.lib.platform;

import org.bukkit.plugin.java.JavaPlugin;

public final class Startup {

    private Startup() {
    }

    public static void melde(JavaPlugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled.");
    }
}
