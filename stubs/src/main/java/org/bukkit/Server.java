// Stand-in for the Bukkit server (stubs/, never shipped): worlds, players, plugins, commands and the tick, in memory.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<World> worlds = new ArrayList<>();
    /** Every player that ever joined, by lower-case name; offline ones stay. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    /** Host action: a server whose plugins keep their data under {@code folder/plugins}. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public File getFolder() { return folder; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public List<World> getWorlds() { return worlds; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = players.get(name.toLowerCase(Locale.ROOT));
        if (known != null) return known;
        return new OfflinePlayer() {
            public UUID getUniqueId() { return Player.uuidOf(name); }
            public String getName() { return name; }
        };
    }

    /** Host action. */
    public World createWorld(String name) {
        World world = new World(name);
        worlds.add(world);
        return world;
    }

    /** Host action. */
    public void unloadWorld(World world) {
        pluginManager.callEvent(new WorldUnloadEvent(world));
        worlds.remove(world);
    }

    /** Host action: a player joins (again) and stands at {@code at}. */
    public Player join(String name, Location at) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(name, at));
        player.teleport(at);
        player.setOnline(true);
        return player;
    }

    /** Host action: a command line as typed, without the slash. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Host action: what the client offers on TAB for the line typed so far. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Host action: {@code ticks} server ticks pass. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }
}
