// Stand-in for the Bukkit API (stubs/, never shipped): a projectile the host can spawn and give a shooter.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Arrow extends Entity implements Projectile {
    private ProjectileSource shooter;

    public Arrow(Location at) {
        super(EntityType.ARROW, at);
    }

    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
}
