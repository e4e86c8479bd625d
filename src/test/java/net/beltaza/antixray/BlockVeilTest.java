/*
 * Tests the block veil against a simulated server: each test places hidden blocks in a world,
 * starts the plugin, joins players and advances ticks, then checks which material a player is sent
 * at a position and the counts kept by the index and the veil. The tests cover indexing, the band
 * between the reveal and hide radii, bypass and the world list, forgetting on break, explosion,
 * unload, quit and world change, reload and disable, and how the disguise is chosen.
 */
package net.beltaza.antixray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockVeilTest {

    /**
     * Each test gets a fresh folder; a second host in the same test uses a subfolder so its files
     * stay apart.
     */
    @TempDir
    Path folder;

    @Test
    void chestsAreIndexedAtEnableOnChunkLoadAndOnPlace() throws Exception {
        TestHost host = new TestHost(folder);
        host.world.setType(0, 20, 0, Material.CHEST);
        // At y 70 this chest lies above the default max-y of 64, which is why only one block is
        // counted below.
        host.world.setType(1, 70, 0, Material.CHEST); // above max-y
        AntiXrayPlugin plugin = host.start();
        host.server.tick(1);
        assertEquals(List.of(1, 1), List.of(plugin.index().chunks(), plugin.index().bloecke()));
        host.world.setType(100, 20, 100, Material.SPAWNER);
        host.world.loadChunk(6, 6);
        host.join("Builder", 0, 20, 0).placeBlock(host.world.getBlockAt(3, 20, 0), Material.BARREL);
        // The spawner at x 100, z 100 lies in chunk 6 6 and is indexed when that chunk loads; the
        // barrel at 3 20 0 shares chunk 0 0 with the first chest, so there are 2 chunks and 3
        // blocks.
        assertEquals(List.of(2, 3), List.of(plugin.index().chunks(), plugin.index().bloecke()));
    }

    @Test
    void farIsDisguisedNearIsRealAndTheBandKeepsItsState() throws Exception {
        TestHost host = new TestHost(folder);
        host.world.setType(0, 20, 0, Material.CHEST);
        host.world.setType(0, 19, 0, Material.GRANITE);
        host.start();
        Player player = host.join("Player", 30, 20, 0);
        // Running past the default 20-tick interval lets a sweep happen before the check.
        host.server.tick(21);
        // The chest is sent as the granite beneath it, not as a fixed block.
        assertEquals(Material.GRANITE, player.sees(0, 20, 0));
        // At distance 12, between the default reveal radius 8 and hide radius 16, neither switch
        // fires, so the last state holds.
        player.teleport(host.at(12, 20, 0)); // between the radii: stays disguised
        host.server.tick(20);
        assertEquals(Material.GRANITE, player.sees(0, 20, 0));
        player.teleport(host.at(5, 20, 0));
        host.server.tick(20);
        assertEquals(Material.CHEST, player.sees(0, 20, 0));
        player.teleport(host.at(12, 20, 0)); // between the radii: stays real
        host.server.tick(20);
        assertEquals(Material.CHEST, player.sees(0, 20, 0));
    }

    @Test
    void bypassAndWorldsOutsideTheListSeeEverythingReal() throws Exception {
        TestHost host = new TestHost(folder);
        host.world.setType(0, 20, 0, Material.CHEST);
        host.start();
        Player player = host.join("Player", 30, 20, 0);
        host.server.tick(21);
        assertEquals(Material.STONE, player.sees(0, 20, 0));
        // After the grant, the next sweep sends the real block.
        player.grant("skantixray.bypass");
        host.server.tick(20);
        assertEquals(Material.CHEST, player.sees(0, 20, 0));

        TestHost other = new TestHost(folder.resolve("other"));
        other.world.setType(0, 20, 0, Material.CHEST);
        // Swapping the world list to the nether alone leaves this host's world unveiled.
        other.start("worlds: []", "worlds: [nether]");
        Player visitor = other.join("Visitor", 30, 20, 0);
        other.server.tick(21);
        assertEquals(Material.CHEST, visitor.sees(0, 20, 0));
    }

    @Test
    void brokenExplodedAndUnloadedBlocksAndLeavingPlayersAreForgotten() throws Exception {
        TestHost host = new TestHost(folder);
        host.world.setType(0, 20, 0, Material.CHEST);
        host.world.setType(0, 20, 3, Material.CHEST);
        // Because -3 >> 4 is -1 and -20 >> 4 is -2, this block is in chunk -1 -2; with air below
        // it and y below 0, it ends up disguised as deepslate.
        host.world.setType(-3, -10, -20, Material.CHEST); // chunk -1 -2
        host.world.setType(-3, -11, -20, Material.AIR);
        AntiXrayPlugin plugin = host.start();
        Player far = host.join("Far", 30, 20, 0);
        Player deep = host.join("Deep", -3, -10, 0);
        host.server.tick(21);
        assertEquals(Material.DEEPSLATE, deep.sees(-3, -10, -20));
        // Counts block-player pairs: each of the two players is more than 16 blocks from all three
        // chests, so 3 times 2 gives 6.
        assertEquals(6, plugin.blockVeil().getarnteBloecke());

        // Broken by a player it was veiled for: counted and logged, then gone from index and veil.
        far.breakBlock(host.world.getBlockAt(0, 20, 0));
        host.world.explode(List.of(host.world.getBlockAt(0, 20, 3)));
        host.server.tick(1);
        // Only the break by a player counts here; the explosion does not.
        assertEquals(1, plugin.blockVeil().abbauGegenTarnung());
        assertTrue(host.log.stream().anyMatch(line -> line.startsWith("A player broke a block that was veiled for them at world 0 20 0")));
        // The deep chest is left, still veiled for both players.
        assertEquals(List.of(1, 2), List.of(plugin.index().bloecke(), plugin.blockVeil().getarnteBloecke()));
        host.server.tick(20);
        assertEquals(Material.AIR, far.sees(0, 20, 0));

        host.world.unloadChunk(-1, -2);
        // All remaining indexed blocks were in that chunk, so unloading it empties both counts.
        assertEquals(List.of(0, 0), List.of(plugin.index().chunks(), plugin.blockVeil().getarnteBloecke()));
        host.world.loadChunk(-1, -2);
        host.server.tick(20);
        assertEquals(2, plugin.blockVeil().getarnteBloecke());
        World nether = host.server.createWorld("nether");
        deep.teleport(new org.bukkit.Location(nether, 0, 70, 0));
        far.quit();
        // The world change drops Deep's veils and the quit drops Far's.
        assertEquals(0, plugin.blockVeil().getarnteBloecke());
        host.server.unloadWorld(host.world);
        assertEquals(0, plugin.index().chunks());
    }

    @Test
    void reloadWithBothVeilsOffAndDisableRevealEverything() throws Exception {
        TestHost host = new TestHost(folder);
        host.world.setType(0, 20, 0, Material.CHEST);
        AntiXrayPlugin plugin = host.start();
        Player player = host.join("Player", 30, 20, 0);
        host.server.tick(21);
        host.edit("blocks:\n  enabled: true", "blocks:\n  enabled: false", "entities:\n  enabled: true", "entities:\n  enabled: false");
        plugin.reloadAll();
        // The reload alone does not yet send real blocks; after one tick, the real block is shown.
        assertEquals(Material.STONE, player.sees(0, 20, 0));
        host.server.tick(1);
        assertEquals(Material.CHEST, player.sees(0, 20, 0));

        host.edit("blocks:\n  enabled: false", "blocks:\n  enabled: true");
        plugin.reloadAll();
        host.server.tick(21);
        assertEquals(Material.STONE, player.sees(0, 20, 0));
        host.server.getPluginManager().disablePlugin(plugin);
        // Disabling sends real blocks at once, with no tick needed.
        assertEquals(Material.CHEST, player.sees(0, 20, 0));
    }

    @Test
    void theDisguiseIsTheFirstOccludingUnhiddenNeighbourElseStoneOrDeepslateElseTheFixedOne() throws Exception {
        TestHost host = new TestHost(folder);
        // Below: a hidden barrel (skipped, itself veiled as stone), above: dirt.
        host.world.setType(0, 20, 0, Material.CHEST);
        // The barrel is itself a hidden type, so it is passed over and the dirt above becomes the
        // disguise.
        host.world.setType(0, 19, 0, Material.BARREL);
        host.world.setType(0, 21, 0, Material.DIRT);
        // No occluding neighbour: in the air, and in a cave below y 0.
        host.world.setType(5, 80, 0, Material.CHEST);
        host.world.setType(8, -30, 0, Material.CHEST);
        for (int[] d : new int[][] {{0, -1, 0}, {0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
            host.world.setType(8 + d[0], -30 + d[1], d[2], Material.AIR);
        }
        // Raising max-y to 100 lets the chest at y 80 be indexed.
        host.start("max-y: 64", "max-y: 100");
        Player player = host.join("Player", 40, 20, 0);
        host.server.tick(21);
        assertEquals(List.of(Material.DIRT, Material.STONE, Material.STONE, Material.DEEPSLATE),
                List.of(player.sees(0, 20, 0), player.sees(0, 19, 0), player.sees(5, 80, 0), player.sees(8, -30, 0)));

        TestHost fixed = new TestHost(folder.resolve("fixed"));
        fixed.world.setType(0, 20, 0, Material.CHEST);
        // A fixed disguise replaces the neighbour choice.
        fixed.start("disguise: \"\"", "disguise: tuff");
        Player other = fixed.join("Other", 40, 20, 0);
        fixed.server.tick(21);
        assertEquals(Material.TUFF, other.sees(0, 20, 0));
    }
}
