/*
 * Runs the periodic veil sweep. A repeating timer calls runde, which schedules one sweep per
 * online player on that player's own thread. Each sweep runs the block and entity veils with one
 * Settings snapshot, and failures are logged through klage at most once a minute.
 */
package net.beltaza.antixray;

import java.util.List;

import net.beltaza.antixray.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class AntiXrayWatch {

    private final AntiXrayPlugin plugin;
    private Scheduler.Task task;
    private long letzteKlage;

    AntiXrayWatch(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    void start(long intervalTicks) {
        // Stopping first means a restart never leaves two timers running.
        stop();
        task = Scheduler.timer(plugin, this::runde, intervalTicks, intervalTicks);
    }

    void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void runde() {
        // Only read players here: every world the sweep reaches into is touched on its own thread below.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(plugin, player, () -> {
                if (player.isOnline()) sweep(player);
            });
        }
    }

    private void sweep(Player player) {
        // Read once, so both veils in one sweep use the same settings even if a reload swaps them
        // meanwhile.
        Settings settings = plugin.settings();
        try {
            if (settings.blocksEnabled) plugin.blockVeil().sweep(player, settings);
        } catch (RuntimeException error) {
            klage(error);
        }
        // Separate try blocks, so a failing block veil does not skip the entity veil.
        try {
            if (settings.espEnabled) plugin.espVeil().sweep(player, settings);
        } catch (RuntimeException error) {
            klage(error);
        }
    }

    void klage(RuntimeException error) {
        long now = System.currentTimeMillis();
        // letzteKlage starts at 0, so the first failure always logs; of failures at 0 s, 30 s and
        // 61 s, the first and third are logged.
        if (now - letzteKlage < 60_000L) return;
        letzteKlage = now;
        plugin.getLogger().warning("A veil sweep failed: " + error
                + " (further messages of this kind are suppressed for a minute)");
    }
}
