/*
 * Test host: a stand-in server in a temporary folder with the world "world" (chunks -2..2 loaded);
 * start loads the plug-in from target/classes through its plugin.yml and enables it, as a server does.
 */
package net.beltaza.antixray;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.beltaza.antixray.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class TestHost {

    final Server server;
    final World world;
    final List<String> log = new ArrayList<>();
    AntiXrayPlugin plugin;

    TestHost(Path folder) {
        server = new Server(folder.toFile());
        world = server.createWorld("world");
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) world.loadChunk(x, z);
    }

    /** Loads and enables the plug-in; {@code edits} are (old, new) pairs applied to settings.yml first. */
    AntiXrayPlugin start(String... edits) throws Exception {
        plugin = (AntiXrayPlugin) server.getPluginManager().loadPlugin(new File("target/classes"));
        plugin.getLogger().addHandler(new Handler() {
            public void publish(LogRecord line) { log.add(line.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        if (edits.length > 0) edit(edits);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /** Edits settings.yml in the data folder (the bundled one when there is none yet). */
    void edit(String... edits) throws Exception {
        Path file = plugin.getDataFolder().toPath().resolve("settings.yml");
        String text = Files.exists(file) ? Files.readString(file) : Files.readString(Path.of("target/classes/settings.yml"));
        for (int i = 0; i < edits.length; i += 2) {
            assertTrue(text.contains(edits[i]), edits[i]);
            text = text.replace(edits[i], edits[i + 1]);
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    Location at(int x, int y, int z) {
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    Player join(String name, int x, int y, int z, String... permissions) {
        Player player = server.join(name, at(x, y, z));
        player.grant(permissions);
        return player;
    }

    /** Runs a command line and returns, without colours, what the sender was sent by it. */
    List<String> run(CommandSender sender, String line) {
        List<String> said = sender instanceof Player p ? p.messages() : server.getConsoleSender().messages();
        int before = said.size();
        server.dispatchCommand(sender, line);
        return said.subList(before, said.size()).stream().map(Text::strip).toList();
    }
}
