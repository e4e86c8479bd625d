// Stand-in for the Bukkit API (stubs/, never shipped): a mob the host can spawn.
package org.bukkit.entity;

import org.bukkit.Location;

public class Squid extends Entity implements WaterMob {
    public Squid(Location at) {
        super(EntityType.SQUID, at);
    }
}
