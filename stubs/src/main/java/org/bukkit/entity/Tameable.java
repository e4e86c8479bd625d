// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Tameable {
    OfflinePlayer getOwner();
}
