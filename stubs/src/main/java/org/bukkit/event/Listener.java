// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit.event;

public interface Listener {
}
