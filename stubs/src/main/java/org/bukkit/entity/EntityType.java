// Stand-in for the Bukkit API (stubs/, never shipped): the kinds of the stand-in entities.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, COW, SQUID, ARROW
}
