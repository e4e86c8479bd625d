/*
 * Forwards combat, death, quit and world-change events to the plugin's EspVeil. Damage is reported
 * only when ESP is enabled and a player is on either side, while the other three handlers always
 * tell the veil to forget the entity or player. All handlers run at MONITOR priority.
 */
package net.beltaza.antixray;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Meldet Kämpfe, Tode, Logouts und Weltwechsel an den Wesen-Schleier (siehe {@link EspVeil#merkeKampf}).
 */
final class EspListener implements Listener {

    private final AntiXrayPlugin plugin;

    EspListener(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    /** Ein Kampf mit Beteiligung eines Spielers wird für beide Seiten vermerkt. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        // Settings are read on every event rather than cached here.
        if (!plugin.settings().espEnabled) return;
        Entity opfer = e.getEntity();
        Entity angreifer = e.getDamager();
        // Bei einem Geschoss zählt der Schütze als Angreifer.
        if (angreifer instanceof Projectile p && p.getShooter() instanceof Entity s) angreifer = s;
        // If the shooter is not an entity, the projectile stays the attacker and never counts as a
        // player, so only a player victim then triggers a report.
        if (opfer instanceof Player || angreifer instanceof Player) {
            // Victim first, attacker second.
            plugin.espVeil().merkeKampf(opfer.getUniqueId(), angreifer.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent e) {
        // Not gated by espEnabled, so entries are dropped even while ESP is off.
        plugin.espVeil().vergissWesen(e.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        plugin.espVeil().vergiss(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        // A world change is handled the same way as a quit.
        plugin.espVeil().vergiss(e.getPlayer().getUniqueId());
    }
}
