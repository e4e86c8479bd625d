// Stand-in for the Bukkit API (stubs/, never shipped): a mob the host can spawn.
package org.bukkit.entity;

import org.bukkit.Location;

public class Cow extends Entity implements Animals {
    public Cow(Location at) {
        super(EntityType.COW, at);
    }
}
