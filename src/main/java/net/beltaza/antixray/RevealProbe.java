/*
 * An admin's x-ray look around themself: for some seconds every filler block within RADIUS is sent
 * to that player alone as glass, so the watched ores around show; then the real blocks are sent
 * again on the player's own thread, if the player is still online and in that world.
 */
package net.beltaza.antixray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.antixray.lib.platform.Scheduler;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

final class RevealProbe {

    /** Halbmesser der Kugel um den Spieler, in Bloecken. */
    static final int RADIUS = 8;

    private final AntiXrayPlugin plugin;

    RevealProbe(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    void probe(Player spieler, int sekunden) {
        Settings settings = plugin.settings();
        World welt = spieler.getWorld();
        int x0 = spieler.getLocation().getBlockX();
        int y0 = spieler.getLocation().getBlockY();
        int z0 = spieler.getLocation().getBlockZ();
        BlockData glas = Material.GLASS.createBlockData();
        List<Block> echt = new ArrayList<>();
        int erze = 0;
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    if (dx * dx + dy * dy + dz * dz > RADIUS * RADIUS) continue;
                    Block block = welt.getBlockAt(x0 + dx, y0 + dy, z0 + dz);
                    Material art = block.getType();
                    if (settings.watch.contains(art)) {
                        erze++;
                    } else if (settings.filler.contains(art)) {
                        echt.add(block);
                        spieler.sendBlockChange(block.getLocation(), glas);
                    }
                }
            }
        }
        plugin.tell(spieler, "probe", Map.of(
                "ores", String.valueOf(erze),
                "radius", String.valueOf(RADIUS),
                "seconds", String.valueOf(sekunden)));
        Scheduler.later(plugin, spieler, () -> {
            // Der Bestand von jetzt, nicht der von vorhin: inzwischen abgebaute Bloecke bleiben weg.
            if (!spieler.isOnline() || spieler.getWorld() != welt) return;
            List<BlockState> bestand = new ArrayList<>();
            for (Block block : echt) bestand.add(block.getState());
            spieler.sendBlockChanges(bestand);
        }, sekunden * 20L);
    }
}
