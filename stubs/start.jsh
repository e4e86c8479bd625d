// Start of the stand-in host (stubs/, never shipped): a stand-in server in ./run with the world "world"
// (chunks -2..2 loaded, a chest at 0 20 0), then SKAntiXray loaded from target/skantixray.jar through its
// own plugin.yml and enabled. With PAPI=1 the stand-in PlaceholderAPI is put in place first.
// After this, jshell reads Java lines from standard input.
import java.io.File;
import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.command.*;
import org.bukkit.plugin.java.JavaPlugin;
import me.clip.placeholderapi.PlaceholderAPI;

Server server = new Server(new File("run"));
World world = server.createWorld("world");
for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) world.loadChunk(x, z);
world.setType(0, 20, 0, Material.CHEST);
ConsoleCommandSender console = server.getConsoleSender();
if (System.getenv("PAPI") != null) server.getPluginManager().install(new JavaPlugin() {}, new PluginDescriptionFile("PlaceholderAPI", "2.11"));
JavaPlugin plugin = server.getPluginManager().loadPlugin(new File("target/skantixray.jar"));
server.getPluginManager().enablePlugin(plugin);
Location at(int x, int y, int z) { return new Location(world, x + 0.5, y, z + 0.5); }
