package net.beltaza.antixray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiningTest {

    @TempDir
    Path folder;

    /** Two blind finds with three filler blocks: fewer than five per find. */
    private static final String[] STRENG = {"min-finds: 4", "min-finds: 2", "stone-per-find: 20", "stone-per-find: 5"};

    /**
     * Breaks `stone` blocks in a row at y 20, z 5 from x 10 upward. Then, for each x in oreXs, it
     * places diamond ore at x 10 0 and breaks it, with stone all around so each one counts as
     * blind.
     */
    private static void mine(TestHost host, Player miner, int stone, int... oreXs) {
        for (int i = 0; i < stone; i++) miner.breakBlock(host.world.getBlockAt(10 + i, 20, 5));
        for (int x : oreXs) {
            host.world.setType(x, 10, 0, Material.DIAMOND_ORE);
            miner.breakBlock(host.world.getBlockAt(x, 10, 0));
        }
    }

    @Test
    void blindFindsWithTooLittleStoneAlertTheAdminsAndStrike() throws Exception {
        TestHost host = new TestHost(folder);
        AntiXrayPlugin plugin = host.start(STRENG);
        Player admin = host.join("Admin", 0, 70, 0, "skantixray.alerts");
        Player other = host.join("Other", 0, 70, 0);
        Player miner = host.join("Miner", 0, 10, 0);
        // Three stone and ores at x 0 and 4 give 2 finds. Three stone over 2 finds shows as ratio
        // 2, not the 1 that plain integer division would give. That is under the limit of 5, so
        // strike 1 is logged at the last ore, 4 10 0.
        mine(host, miner, 3, 0, 4);
        host.server.tick(3);
        String alert = "Miner found 2 ores with 3 stone (ratio 2), strike 1, at world 4 10 0.";
        // The settings prefix arrives with § colour codes. The player name is red and the rest
        // grey.
        assertEquals(List.of("\u00a78[\u00a7cAntiXray\u00a78] \u00a77\u00a7c" + alert.replace(" found", "\u00a77 found")), admin.messages());
        assertTrue(other.messages().isEmpty());
        assertTrue(host.log.contains(alert));
        MineLog.Record record = plugin.mineLog().peek(miner.getUniqueId());
        // After a strike, blindFinds and filler start again at 0 while strikes holds 1.
        assertEquals(List.of(0, 0, 1), List.of(record.blindFinds, record.filler, record.strikes));
    }

    @Test
    void openOresPlacedOresAndDetectionOffAreNoFinds() throws Exception {
        TestHost host = new TestHost(folder);
        AntiXrayPlugin plugin = host.start();
        Player miner = host.join("Miner", 0, 10, 0);
        // Open to a cave: air on two sides.
        host.world.setType(0, 10, 0, Material.DIAMOND_ORE);
        host.world.setType(1, 10, 0, Material.AIR);
        host.world.setType(-1, 10, 0, Material.CAVE_AIR);
        miner.breakBlock(host.world.getBlockAt(0, 10, 0));
        // Placed by a player: remembered, then no find.
        miner.placeBlock(host.world.getBlockAt(0, 30, 0), Material.DIAMOND_ORE);
        assertEquals(1, plugin.mineListener().platzierteMerker());
        miner.breakBlock(host.world.getBlockAt(0, 30, 0));
        // Breaking the placed ore clears its mark and does not count as a find.
        assertEquals(0, plugin.mineListener().platzierteMerker());
        assertNull(plugin.mineLog().peek(miner.getUniqueId()));
        // One wall open (the miner's tunnel) is still blind.
        host.world.setType(5, 10, 0, Material.DIAMOND_ORE);
        host.world.setType(6, 10, 0, Material.AIR);
        // A single open side still counts as blind, because the miner's own tunnel can be that
        // side.
        miner.breakBlock(host.world.getBlockAt(5, 10, 0));
        assertEquals(1, plugin.mineLog().peek(miner.getUniqueId()).blindFinds);

        // After detection is turned off, a later player's stone and ore leave no record, and a
        // placed ore is no longer remembered.
        host.edit("detection:\n  enabled: true", "detection:\n  enabled: false");
        plugin.reloadAll();
        Player second = host.join("Second", 0, 10, 0);
        mine(host, second, 2, 20);
        second.placeBlock(host.world.getBlockAt(0, 31, 0), Material.DIAMOND_ORE);
        assertNull(plugin.mineLog().peek(second.getUniqueId()));
        assertEquals(0, plugin.mineListener().platzierteMerker());
    }

    @Test
    void checkShowsTheRecordAlsoAfterAQuit() throws Exception {
        TestHost host = new TestHost(folder);
        host.start();
        Player admin = host.join("Admin", 0, 70, 0, "skantixray.check");
        Player miner = host.join("Miner", 0, 10, 0);
        mine(host, miner, 5, 3);
        miner.quit();
        // The record outlives the quit. The lookup "miner" matches "Miner", so names are matched
        // without regard to case. Defaults apply here, so 5 stone for 1 find gives no strike.
        assertEquals(List.of("[AntiXray] Miner: 1 blind finds, 5 stone, ratio 5, 0 strikes, last find world 3 10 0."),
                host.run(admin, "skantixray check miner"));
        // An unknown name is echoed as it was typed.
        assertEquals(List.of("[AntiXray] No record for Nobody."), host.run(admin, "skantixray check Nobody"));
        assertEquals(List.of("[AntiXray] /skantixray check <player>"), host.run(admin, "skantixray check"));
    }

    @Test
    void placeholdersAnswerForPlayersAndSettings() throws Exception {
        TestHost host = new TestHost(folder);
        // Installing a plug-in named PlaceholderAPI before start is what makes the hook apply.
        host.server.getPluginManager().install(new JavaPlugin() { }, new PluginDescriptionFile("PlaceholderAPI", "2"));
        host.start(STRENG);
        Player miner = host.join("Miner", 0, 10, 0);
        Player fresh = host.join("Fresh", 0, 70, 0);
        mine(host, miner, 7, 2);
        String keys = "%skantixray_finds% %skantixray_stone% %skantixray_ratio% %skantixray_strikes% %skantixray_last%/%skantixray_last_world%";
        // 7 stone over 1 find gives ratio 7, which is not under 5, so strikes stay 0.
        assertEquals("1 7 7 0 world 2 10 0/world", PlaceholderAPI.setPlaceholders(miner, keys));
        // A player without a record gets zeros and "none".
        assertEquals("0 0 0 0 none/none", PlaceholderAPI.setPlaceholders(fresh, keys));
        // Without a player, settings still answer: min_finds 2 and stone_per_find 5 come from
        // STRENG, and tracked is 1 because only Miner has a record.
        assertEquals("true 2 5 10 6 1", PlaceholderAPI.setPlaceholders(null,
                "%skantixray_detection% %skantixray_min_finds% %skantixray_stone_per_find% %skantixray_window_minutes% %skantixray_ores% %skantixray_tracked%"));
        // %skantixray_finds% with no player gives an empty string. An unknown key gets no answer,
        // so the text is left as it was.
        assertEquals("/%skantixray_bogus%", PlaceholderAPI.setPlaceholders(null, "%skantixray_finds%/")
                + PlaceholderAPI.setPlaceholders(fresh, "%skantixray_bogus%"));
    }

    @Test
    void windowRollOverKeepsStrikesAndTheLastFindAndTheRatioNeedsStrictlyTooLittleStone() throws Exception {
        TestHost host = new TestHost(folder);
        AntiXrayPlugin plugin = host.start(STRENG);
        Player miner = host.join("Miner", 0, 10, 0);
        // Exactly five stone per find: no strike.
        mine(host, miner, 10, 0, 4);
        MineLog.Record record = plugin.mineLog().peek(miner.getUniqueId());
        assertEquals(List.of(2, 10, 0), List.of(record.blindFinds, record.filler, record.strikes));
        record.strikes = 3;
        // Moves the window start back 600,001 ms, one more than 10 minutes, so the next break
        // starts a new window.
        record.fensterStart -= 600_001L;
        miner.breakBlock(host.world.getBlockAt(0, 20, 9));
        // The new window keeps only this stone (filler 1) and no finds, while strikes 3 and lastX
        // 4 from the ore at 4 10 0 are carried over.
        assertEquals(List.of(0, 1, 3, 4), List.of(record.blindFinds, record.filler, record.strikes, record.lastX));
        assertFalse(record.lastWorld.isEmpty());
    }
}
