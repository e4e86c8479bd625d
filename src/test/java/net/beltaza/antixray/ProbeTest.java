/*
 * Tests the probe subcommand: for a player with skantixray.probe it counts the ores within 8
 * blocks and, for the given seconds, shows only that player the filler around them as glass. It
 * also checks the usage reply for bad seconds, the refusals for the console and for players
 * without permission, and the 60-second cap.
 */
package net.beltaza.antixray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbeTest {

    @TempDir
    Path folder;

    @Test
    void probeShowsTheFillerAsGlassToTheAdminAloneForTheGivenSeconds() throws Exception {
        TestHost host = new TestHost(folder);
        host.world.setType(3, 20, 0, Material.DIAMOND_ORE);
        host.world.setType(0, 17, 2, Material.DEEPSLATE_DIAMOND_ORE);
        // The first two ores lie 3 blocks and about 3.6 blocks (sqrt(9+4)) from the admin. This
        // one lies 12 blocks away, so the count is 2.
        host.world.setType(0, 20, 12, Material.DIAMOND_ORE); // beyond the radius
        host.start();
        Player admin = host.join("Admin", 0, 20, 0, "skantixray.probe");
        Player other = host.join("Other", 0, 20, 0);
        assertEquals(List.of("[AntiXray] Probe: 2 ores within 8 blocks, shown for 3 s."), host.run(admin, "skantixray probe 3"));
        assertEquals(List.of(Material.GLASS, Material.DIAMOND_ORE, Material.STONE, Material.STONE),
                List.of(admin.sees(1, 20, 0), admin.sees(3, 20, 0), admin.sees(0, 20, 9), other.sees(1, 20, 0)));
        host.server.tick(59);
        assertEquals(Material.GLASS, admin.sees(1, 20, 0));
        host.server.tick(1);
        // Three seconds are 60 ticks, so the glass still shows at tick 59 and is gone at tick 60.
        assertEquals(Material.STONE, admin.sees(1, 20, 0));
    }

    @Test
    void probeRefusesBadSecondsTheConsoleAndPlayersWithoutPermissionAndCapsAtSixty() throws Exception {
        TestHost host = new TestHost(folder);
        host.start();
        Player admin = host.join("Admin", 0, 20, 0, "skantixray.probe");
        Player guest = host.join("Guest", 0, 20, 0);
        assertEquals(List.of("[AntiXray] /skantixray probe [seconds]"), host.run(admin, "skantixray probe abc"));
        assertEquals(List.of("[AntiXray] Only players can do that."), host.run(host.server.getConsoleSender(), "skantixray probe"));
        assertEquals(List.of("[AntiXray] You may not do that."), host.run(guest, "skantixray probe"));
        // 120 seconds are cut down to 60. No ore lies near the admin in this world, so the count
        // is 0.
        assertEquals(List.of("[AntiXray] Probe: 0 ores within 8 blocks, shown for 60 s."), host.run(admin, "skantixray probe 120"));
    }
}
