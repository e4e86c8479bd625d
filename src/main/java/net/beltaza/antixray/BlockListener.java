/*
 * Keeps the chunk index and block veil in step with the world. Chunk loads and placed hidden
 * blocks trigger indexing. Chunk and world unloads, world changes and quits drop stored state.
 * Broken or exploded hidden blocks are forgotten, and their chunk is reindexed. The unload,
 * world-change and quit handlers run regardless of blocksEnabled; the rest return early while it
 * is off.
 */
package net.beltaza.antixray;

import net.beltaza.antixray.lib.platform.Scheduler;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

final class BlockListener implements Listener {

    private final AntiXrayPlugin plugin;

    BlockListener(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after other plugins' handlers, so it reacts to the final outcome of the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        Settings settings = plugin.settings();
        if (!settings.blocksEnabled) return;
        plugin.index().index(event.getChunk(), settings, plugin.getLogger());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        int cx = event.getChunk().getX();
        int cz = event.getChunk().getZ();
        plugin.index().vergissChunk(event.getWorld(), cx, cz);
        // The veil forgets by chunk coordinates alone, while the index is also told the world.
        plugin.blockVeil().vergissChunk(cx, cz);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        plugin.index().vergissWelt(event.getWorld());
    }

    /**
     * ignoreCancelled: a cancelled placement leaves no block to index.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Settings settings = plugin.settings();
        if (!settings.blocksEnabled) return;
        // Only placing a hidden block type changes what the index should hold, so other placements
        // skip the chunk scan.
        if (settings.hidden.contains(event.getBlock().getType())) {
            plugin.index().index(event.getBlock().getChunk(), settings, plugin.getLogger());
        }
    }

    /**
     * LOWEST priority, with cancelled events not ignored: this runs first and sees every break
     * attempt, including ones cancelled later, so the count covers attempts rather than completed
     * breaks.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBreakEarly(BlockBreakEvent event) {
        if (!plugin.settings().blocksEnabled) return;
        Block block = event.getBlock();
        long key = ChunkIndex.blockKey(block.getX(), block.getY(), block.getZ());
        if (!plugin.blockVeil().istGetarnt(event.getPlayer().getUniqueId(), key)) return;
        // The block is still veiled for this player: count it and warn.
        plugin.blockVeil().zaehleAbbauGegenTarnung();
        plugin.getLogger().warning("A player broke a block that was veiled for them at "
                + block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ()
                + " - reveal-radius is too small. This should be impossible.");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!plugin.settings().blocksEnabled) return;
        vergiss(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!plugin.settings().blocksEnabled) return;
        for (Block block : event.blockList()) vergiss(block);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!plugin.settings().blocksEnabled) return;
        for (Block block : event.blockList()) vergiss(block);
    }

    private void vergiss(Block block) {
        // Only hidden block types are handled: the position is dropped from the veil, then the
        // whole chunk is reindexed on the next tick, once the block is gone (during the event it
        // still stands and would be indexed again).
        if (!plugin.settings().hidden.contains(block.getType())) return;
        plugin.blockVeil().vergissPosition(ChunkIndex.blockKey(block.getX(), block.getY(), block.getZ()));
        Scheduler.atLocation(plugin, block.getLocation(),
                () -> plugin.index().index(block.getChunk(), plugin.settings(), plugin.getLogger()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Per-player veil state is dropped on a world change as well as on quit.
        plugin.blockVeil().vergiss(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.blockVeil().vergiss(event.getPlayer().getUniqueId());
    }
}
