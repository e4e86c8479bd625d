package net.beltaza.antixray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Squid;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EspVeilTest {

    /**
     * JUnit supplies a new empty directory for each test, so no test sees settings.yml or data
     * left by another.
     */
    @TempDir
    Path folder;

    /** A mob at x 20, z {@code z}, behind a stone wall at x 10 (y 71, z -2..6) as seen by a player at 0 70 0. */
    private static <T extends Entity> T behindWall(TestHost host, Class<T> kind, int z) {
        // The wall covers z -2 to 6, so every mob the tests place at z 0 to 4 stands behind it.
        for (int wz = -2; wz <= 6; wz++) host.world.setType(10, 71, wz, Material.STONE);
        // host.at centres the mob in its block, at x 20.5.
        return host.world.spawn(host.at(20, 70, z), kind);
    }

    @Test
    void aMobBehindAWallIsHiddenUntilTheWallGoesOrThePlayerComesClose() throws Exception {
        TestHost host = new TestHost(folder);
        host.start();
        Player player = host.join("Player", 0, 70, 0);
        Zombie zombie = behindWall(host, Zombie.class, 0);
        Zombie open = host.world.spawn(host.at(0, 70, 20), Zombie.class);
        // In every test here, the first wait after start is 21 ticks and later waits are 20.
        host.server.tick(21);
        assertFalse(player.canSee(zombie));
        assertTrue(player.canSee(open));
        // The broken block at z 0 lies on the line from the player to this zombie, so the next
        // sweep shows it again.
        player.breakBlock(host.world.getBlockAt(10, 71, 0));
        host.server.tick(20);
        assertTrue(player.canSee(zombie));
        // Refilling the gap hides the zombie again, so hiding is recomputed on each sweep and is
        // not a one-way reveal.
        host.world.setType(10, 71, 0, Material.STONE);
        host.server.tick(20);
        assertFalse(player.canSee(zombie));
        // At x 14.5 the wall at x 10 is behind the player, and the zombie is 6 blocks away, which
        // is inside the "always visible 8" from the status test, so either rule alone would show
        // it here.
        player.teleport(host.at(14, 70, 0));
        host.server.tick(20);
        assertTrue(player.canSee(zombie));
    }

    @Test
    void namedMobsAnimalsAndWaterMobsStayAndBypassSeesEverything() throws Exception {
        TestHost host = new TestHost(folder);
        host.start();
        Player player = host.join("Player", 0, 70, 0);
        Zombie named = behindWall(host, Zombie.class, 0);
        named.setCustomName("Bob");
        Cow cow = behindWall(host, Cow.class, 1);
        Squid squid = behindWall(host, Squid.class, 2);
        Zombie zombie = behindWall(host, Zombie.class, 3);
        host.server.tick(21);
        // The expected order is named, cow, squid, zombie. Only the plain zombie behind the wall
        // stays hidden.
        assertEquals(List.of(true, true, true, false),
                List.of(player.canSee(named), player.canSee(cow), player.canSee(squid), player.canSee(zombie)));
        // The bypass takes effect on the next sweep and needs no rejoin.
        player.grant("skantixray.bypass");
        host.server.tick(20);
        assertTrue(player.canSee(zombie));
    }

    @Test
    void fightsKeepMobsVisibleAndDeathsAndQuitsAreForgotten() throws Exception {
        TestHost host = new TestHost(folder);
        AntiXrayPlugin plugin = host.start();
        Player player = host.join("Player", 0, 70, 0);
        Zombie hitter = behindWall(host, Zombie.class, 0);
        Zombie shot = behindWall(host, Zombie.class, 2);
        Zombie bystander = behindWall(host, Zombie.class, 4);
        host.server.tick(21);
        // All three zombies stand behind the wall, so the first sweep hides all three.
        assertEquals(3, plugin.espVeil().verborgeneWesen());
        // The zombie strikes the player, which makes it one side of a fight.
        hitter.hit(player);
        Arrow arrow = host.world.spawn(host.at(1, 70, 0), Arrow.class);
        arrow.setShooter(player);
        // The arrow is the player's because of setShooter, so its hit counts as the player
        // attacking this zombie.
        arrow.hit(shot);
        host.server.tick(20);
        assertEquals(List.of(true, true, false), List.of(player.canSee(hitter), player.canSee(shot), player.canSee(bystander)));
        // After the fight only the bystander is still hidden, so its death alone takes the count
        // from 1 to 0, with no tick in between.
        bystander.die();
        assertEquals(0, plugin.espVeil().verborgeneWesen());
        player.quit();
        // Quitting removes the player from the watched count at once.
        assertEquals(0, plugin.espVeil().beobachteteSpieler());
    }

    @Test
    void statusCountsTheRayCapAndEntitiesOffOrDisableShowEverything() throws Exception {
        TestHost host = new TestHost(folder);
        // With the ray cap at 2, only two of the three zombies behind the wall get hidden in one
        // sweep, which is the "2 mobs hidden, 2 rays" expected below.
        AntiXrayPlugin plugin = host.start("rays-per-sweep: 64", "rays-per-sweep: 2");
        Player player = host.join("Player", 0, 70, 0, "skantixray.status");
        List<Zombie> zombies = List.of(behindWall(host, Zombie.class, 0), behindWall(host, Zombie.class, 2), behindWall(host, Zombie.class, 4));
        host.server.tick(21);
        // Index 2 is the third status line, the entity one.
        assertEquals("[AntiXray] Entities on: 1 players watched, 2 mobs hidden, always visible 8, max 48, 2 rays.",
                host.run(player, "skantixray status").get(2));
        host.edit("hostile: true", "hostile: false");
        // Turning hostile off and reloading shows the zombies with no tick.
        plugin.reloadAll();
        assertTrue(zombies.stream().allMatch(player::canSee));

        host.edit("hostile: false", "hostile: true");
        plugin.reloadAll();
        host.server.tick(21);
        // Back on, one sweep hides two again, because the cap of 2 rays still holds.
        assertEquals(2, plugin.espVeil().verborgeneWesen());
        host.server.getPluginManager().disablePlugin(plugin);
        // Disabling the plug-in leaves every zombie visible.
        assertTrue(zombies.stream().allMatch(player::canSee));
    }

    /**
     * Its EntityType is COW, so what separates it from a plain cow in these checks is Tameable and
     * its owner.
     */
    static class Wolf extends Entity implements Animals, Tameable {
        OfflinePlayer owner;

        public Wolf(Location at) { super(EntityType.COW, at); }
        public OfflinePlayer getOwner() { return owner; }
    }

    /**
     * It is both Enemy and WaterMob, which lets the tests show that the hostile setting decides
     * before the water setting.
     */
    static class Guardian extends Entity implements Enemy, WaterMob {
        public Guardian(Location at) { super(EntityType.SQUID, at); }
    }

    /**
     * Its type is ZOMBIE, yet the rules are expected never to hide it.
     */
    static class Stand extends Entity implements ArmorStand {
        public Stand(Location at) { super(EntityType.ZOMBIE, at); }
    }

    /**
     * Parses YAML from a string, with no file involved.
     */
    private static EntityRules rules(String yaml) {
        return new EntityRules(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
    }

    @Test
    void entityRulesExclusionsComeFirstThenHostileBeforeWaterThenAnimals() throws Exception {
        TestHost host = new TestHost(folder);
        host.start();
        Player observer = host.join("Observer", 0, 70, 0);
        // Both players stand at the same spot, and a player is expected never to be hidden.
        Player stranger = host.join("Stranger", 0, 70, 0);
        Wolf own = new Wolf(host.at(3, 70, 0));
        own.owner = observer;
        Wolf foreign = new Wolf(host.at(3, 70, 0));
        foreign.owner = stranger;
        Zombie rider = new Zombie(host.at(3, 70, 0));
        // The zombie rides the observer, which is expected to keep it visible.
        observer.addPassenger(rider);
        Guardian guardian = new Guardian(host.at(3, 70, 0));
        Stand stand = new Stand(host.at(3, 70, 0));

        EntityRules all = rules("hostile: true\nanimals: true\nwater: true");
        // Expected results in order: stranger, own wolf, rider, foreign wolf, stand, guardian.
        // Only the stranger's wolf and the guardian may be hidden.
        assertEquals(List.of(false, false, false, true, false, true), List.of(all.darfVerbergen(stranger, observer),
                all.darfVerbergen(own, observer), all.darfVerbergen(rider, observer), all.darfVerbergen(foreign, observer),
                all.darfVerbergen(stand, observer), all.darfVerbergen(guardian, observer)));
        EntityRules waterOnly = rules("hostile: false\nwater: true");
        // Hostile off keeps the guardian shown even with water on. The foreign wolf is shown
        // because the animals key is absent, and an absent key is treated as off.
        assertEquals(List.of(false, false), List.of(waterOnly.darfVerbergen(guardian, observer), waterOnly.darfVerbergen(foreign, observer)));
        // Empty YAML still hides the guardian, so hostile counts as on when the key is absent.
        assertTrue(rules("").darfVerbergen(guardian, observer));
        // With hostile off and the other two keys absent, nothing is on.
        assertFalse(rules("hostile: false").irgendetwasAn());
    }
}
