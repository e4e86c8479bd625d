// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
