/*
 * Judges a mining record after each blind find: with at least minFinds blind finds and fewer than
 * stonePerFind filler blocks per find, the player gets a strike, the admins get the alert, and the
 * record's counts start afresh, so the next alert needs a new batch of finds.
 */
package net.beltaza.antixray;

import java.util.Map;

import org.bukkit.entity.Player;

final class MineDetector {

    private final AntiXrayPlugin plugin;

    MineDetector(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    void pruefe(Player spieler, MineLog.Record record) {
        Settings settings = plugin.settings();
        Map<String, String> werte;
        synchronized (record) {
            if (record.blindFinds < settings.minFinds) return;
            // Weniger als stonePerFind Fuellbloecke je Fund, ohne Rundung verglichen.
            if (record.filler >= (long) settings.stonePerFind * record.blindFinds) return;
            record.strikes++;
            werte = Map.of(
                    "player", spieler.getName(),
                    "finds", String.valueOf(record.blindFinds),
                    "stone", String.valueOf(record.filler),
                    "ratio", String.valueOf(Math.round((double) record.filler / record.blindFinds)),
                    "strikes", String.valueOf(record.strikes),
                    "world", record.lastWorld,
                    "x", String.valueOf(record.lastX),
                    "y", String.valueOf(record.lastY),
                    "z", String.valueOf(record.lastZ));
            MineLog.neuesFenster(record, System.currentTimeMillis());
        }
        plugin.alert("alert", werte);
    }
}
