// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
