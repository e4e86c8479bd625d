/*
 * The mining events of the detection. Breaking a filler block counts one filler; breaking a
 * watched ore that was enclosed on all sides but the one the miner opened is a blind find, which
 * goes to the detector. Ores that players placed are remembered by position, and breaking them is
 * no find. Nothing happens while detection is off.
 */
package net.beltaza.antixray;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

final class MineListener implements Listener {

    /** Ein Block einer Welt. */
    private record Merker(UUID welt, long block) {
    }

    private final AntiXrayPlugin plugin;
    /** Erze, die Spieler selbst gesetzt haben. */
    private final Set<Merker> platziert = ConcurrentHashMap.newKeySet();

    MineListener(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Settings settings = plugin.settings();
        if (!settings.detectEnabled) return;
        Block block = event.getBlock();
        if (settings.watch.contains(block.getType())) platziert.add(merker(block));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Settings settings = plugin.settings();
        if (!settings.detectEnabled) return;
        Block block = event.getBlock();
        Material art = block.getType();
        UUID spieler = event.getPlayer().getUniqueId();
        if (settings.filler.contains(art)) {
            MineLog.Record record = plugin.mineLog().eintrag(spieler);
            synchronized (record) {
                record.filler++;
            }
            return;
        }
        if (!settings.watch.contains(art)) return;
        // Ein selbst gesetztes Erz ist kein Fund.
        if (platziert.remove(merker(block))) return;
        if (!blind(block)) return;
        MineLog.Record record = plugin.mineLog().eintrag(spieler);
        synchronized (record) {
            record.blindFinds++;
            record.lastWorld = block.getWorld().getName();
            record.lastX = block.getX();
            record.lastY = block.getY();
            record.lastZ = block.getZ();
        }
        plugin.detector().pruefe(event.getPlayer(), record);
    }

    /** Blind: hoechstens ein Nachbar verdeckt nicht - der Gang, durch den der Spieler kam. */
    static boolean blind(Block erz) {
        int offen = 0;
        for (int[] d : ChunkIndex.NACHBARN) {
            if (!erz.getRelative(d[0], d[1], d[2]).getType().isOccluding()) offen++;
        }
        return offen <= 1;
    }

    int platzierteMerker() {
        return platziert.size();
    }

    void clear() {
        platziert.clear();
    }

    private static Merker merker(Block block) {
        return new Merker(block.getWorld().getUID(), ChunkIndex.blockKey(block.getX(), block.getY(), block.getZ()));
    }
}
