// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
