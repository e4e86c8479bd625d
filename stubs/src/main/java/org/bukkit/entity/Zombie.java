// Stand-in for the Bukkit API (stubs/, never shipped): a mob the host can spawn.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Entity implements Enemy {
    public Zombie(Location at) {
        super(EntityType.ZOMBIE, at);
    }
}
