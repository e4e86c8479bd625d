package net.beltaza.antixray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {

    @TempDir
    Path folder;

    @Test
    void enableCopiesSettingsRegistersBindsAndStartsTheWatch() throws Exception {
        TestHost host = new TestHost(folder);
        // Installing a plug-in named PlaceholderAPI before start is what brings the hook and its
        // log line.
        host.server.getPluginManager().install(new JavaPlugin() { }, new PluginDescriptionFile("PlaceholderAPI", "2"));
        AntiXrayPlugin plugin = host.start();
        assertTrue(plugin.isEnabled());
        assertTrue(Files.exists(folder.resolve("plugins/SKAntiXray/settings.yml")));
        assertTrue(host.log.contains("PlaceholderAPI hooked: %skantixray_...% is available."));
        // The enable message is expected to be the last line logged.
        assertEquals("SKAntiXray 1.0.0 enabled.", host.log.get(host.log.size() - 1));
        // The listeners: a filler block broken is counted.
        Player miner = host.join("Miner", 0, 20, 0);
        miner.breakBlock(host.world.getBlockAt(1, 20, 0));
        // Breaking one filler block gives the miner a record, which shows the mining listener is
        // registered.
        assertEquals(1, plugin.mineLog().tracked());
        // The command is bound, and the watch is the one task left once the chunk reads have run.
        assertEquals(List.of("[AntiXray] /skantixray status | check <player> | probe [seconds] | reload"),
                host.run(host.server.getConsoleSender(), "skantixray"));
        host.server.tick(2);
        // After two ticks, only the watch should still be pending.
        assertEquals(1, host.server.getScheduler().getPendingTasks().size());
    }

    @Test
    void noWatchWithBothVeilsOffAndNoHookWithoutPlaceholderApi() throws Exception {
        TestHost host = new TestHost(folder);
        // Both veils are off, so no watch is scheduled. PlaceholderAPI is not installed, so
        // nothing about it is logged.
        host.start("blocks:\n  enabled: true", "blocks:\n  enabled: false", "entities:\n  enabled: true", "entities:\n  enabled: false");
        host.server.tick(2);
        assertTrue(host.server.getScheduler().getPendingTasks().isEmpty());
        assertFalse(host.log.stream().anyMatch(line -> line.contains("PlaceholderAPI")));
    }

    @Test
    void disableUnregistersStopsTheWatchAndClears() throws Exception {
        TestHost host = new TestHost(folder);
        AntiXrayPlugin plugin = host.start();
        Player miner = host.join("Miner", 0, 20, 0);
        miner.breakBlock(host.world.getBlockAt(1, 20, 0));
        host.server.tick(2);
        host.server.getPluginManager().disablePlugin(plugin);
        assertFalse(plugin.isEnabled());
        assertEquals(0, plugin.mineLog().tracked());
        assertEquals(0, plugin.index().chunks());
        miner.breakBlock(host.world.getBlockAt(2, 20, 0));
        // Once disabled, breaking a block is no longer counted, so the listeners are gone.
        assertEquals(0, plugin.mineLog().tracked());
        assertTrue(host.server.getScheduler().getPendingTasks().isEmpty());
    }

    @Test
    void usageForNoOrUnknownArgumentAndNoPermissionWithoutTheNode() throws Exception {
        TestHost host = new TestHost(folder);
        host.start();
        Player guest = host.join("Guest", 0, 70, 0);
        String usage = "[AntiXray] /skantixray status | check <player> | probe [seconds] | reload";
        assertEquals(List.of(usage), host.run(guest, "skantixray"));
        assertEquals(List.of(usage), host.run(guest, "skantixray nonsense"));
        for (String sub : List.of("status", "check Guest", "reload")) {
            // Usage is shown to anyone, but each of these subcommands needs its permission node.
            // Probe is checked the same way in ProbeTest.
            assertEquals(List.of("[AntiXray] You may not do that."), host.run(guest, "skantixray " + sub));
        }
    }

    @Test
    void statusShowsTheThreeLinesWithTheRealFigures() throws Exception {
        TestHost host = new TestHost(folder);
        host.world.setType(0, 20, 0, Material.CHEST);
        // The chest at 0 20 0 lies in chunk 0,0 and the spawner at 20 30 -5 in chunk 1,-1 (20>>4 =
        // 1, -5>>4 = -1). That gives the "2 chunks, 2 indexed, 2 veiled" below.
        host.world.setType(20, 30, -5, Material.SPAWNER);
        host.start();
        Player admin = host.join("Admin", 40, 20, 0, "skantixray.status");
        admin.placeBlock(host.world.getBlockAt(40, 19, 0), Material.DIAMOND_ORE);
        // The placed ore gives "1 placed", and this broken stone gives the admin's record, "1
        // tracked".
        admin.breakBlock(host.world.getBlockAt(40, 18, 0));
        host.server.tick(21);
        assertEquals(List.of(
                "[AntiXray] Detection on: 6 ores, 7 filler, 1 tracked, 1 placed; alert at 4 finds under 20 stone each in 10 min.",
                "[AntiXray] Blocks on: 6 kinds, 2 chunks, 2 indexed, 2 veiled, reveal 8, hide 16, 0 broken while veiled.",
                "[AntiXray] Entities on: 1 players watched, 0 mobs hidden, always visible 8, max 48, 64 rays."),
                host.run(admin, "skantixray status"));
    }

    @Test
    void reloadAppliesTheEditedSettings() throws Exception {
        TestHost host = new TestHost(folder);
        host.start();
        // Hostile off, with animals and water left at their default off, turns the entity veil off
        // as a whole.
        host.edit("prefix: \"&8[&cAntiXray&8] &7\"", "prefix: \"[AX] \"", "min-finds: 4", "min-finds: 2",
                "blocks:\n  enabled: true", "blocks:\n  enabled: false", "hostile: true", "hostile: false");
        List<String> said = host.run(host.server.getConsoleSender(), "skantixray reload");
        assertEquals(List.of("[AX] Settings reloaded."), said);
        host.server.tick(3);
        // After the reload both veils are off, so no task remains.
        assertTrue(host.server.getScheduler().getPendingTasks().isEmpty());
        List<String> status = host.run(host.server.getConsoleSender(), "skantixray status");
        assertTrue(status.get(0).contains("alert at 2 finds"), status.get(0));
        assertTrue(status.get(1).startsWith("[AX] Blocks off"), status.get(1));
        assertTrue(status.get(2).startsWith("[AX] Entities off"), status.get(2));
    }

    @Test
    void tabCompletesSubcommandsAndPlayerNames() throws Exception {
        TestHost host = new TestHost(folder);
        host.start();
        Player alex = host.join("Alex", 0, 70, 0);
        host.join("Anna", 0, 70, 0);
        host.join("Bob", 0, 70, 0);
        assertEquals(List.of("status", "check", "probe", "reload"), host.server.tabComplete(alex, "skantixray "));
        // Completion matches the start of the text without regard to case, so "RE" gives reload.
        assertEquals(List.of("reload"), host.server.tabComplete(alex, "skantixray RE"));
        // Only online player names starting with "a" in any case are offered after check.
        assertEquals(List.of("Alex", "Anna"), host.server.tabComplete(alex, "skantixray check a"));
        // Status takes no argument, so nothing is offered after it.
        assertEquals(List.of(), host.server.tabComplete(alex, "skantixray status a"));
    }
}
