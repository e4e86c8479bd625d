// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
