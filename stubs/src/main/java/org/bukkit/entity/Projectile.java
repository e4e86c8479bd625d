// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile {
    ProjectileSource getShooter();

    void setShooter(ProjectileSource shooter);
}
