/*
 * Wires the plugin together. start builds Settings from the config, then the mine log, detector,
 * listeners, chunk index and veils, and binds the command. It starts the periodic watch only when
 * block or entity veiling is on. Settings is a volatile snapshot that reload replaces whole, so
 * code on other threads sees one complete Settings through settings(). stop and reloadAll undo and
 * redo this wiring, and alert sends messages to admins, each on their own region.
 */
package net.beltaza.antixray;

import java.util.List;
import java.util.Map;

import net.beltaza.antixray.lib.platform.Scheduler;
import net.beltaza.antixray.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class AntiXrayPlugin extends AntiXrayBase {

    private volatile Settings settings;
    private MineLog mineLog;
    private MineDetector detector;
    private MineListener mineListener;
    private RevealProbe probe;
    private ChunkIndex index;
    private BlockVeil blockVeil;
    private BlockListener veilListener;
    private AntiXrayWatch watch;
    private EspVeil espVeil;
    private EspListener espListener;

    @Override
    protected void start() {
        // Settings must come first: MineLog takes its window from it, and the listeners and sweeps
        // read it through settings().
        settings = new Settings(config().yaml(), getLogger());
        mineLog = new MineLog(settings.windowMillis);
        detector = new MineDetector(this);

        mineListener = new MineListener(this);
        getServer().getPluginManager().registerEvents(mineListener, this);

        probe = new RevealProbe(this);

        index = new ChunkIndex();
        blockVeil = new BlockVeil(this, index);
        veilListener = new BlockListener(this);
        getServer().getPluginManager().registerEvents(veilListener, this);
        // Runs after the block listener is registered: chunks that load from now on are indexed by
        // the listener, and chunks already loaded are covered here.
        indiziereGeladenes();

        espVeil = new EspVeil(this);
        espListener = new EspListener(this);
        getServer().getPluginManager().registerEvents(espListener, this);

        watch = new AntiXrayWatch(this);
        // With both veils off no timer runs; reloadAll can start it later.
        if (settings.blocksEnabled || settings.espEnabled) {
            watch.start(settings.intervalTicks);
        }

        bind("skantixray", new AntiXrayCommand(this));

        // Checked before AntiXrayPlaceholders is touched, so its PlaceholderAPI classes are needed
        // only when that plugin is installed.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (AntiXrayPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skantixray_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        getLogger().info("Mining detection is " + (settings.detectEnabled ? "on" : "off")
                + ", watching " + settings.watch.size() + " ores"
                + (Scheduler.folia() ? ", on Folia." : "."));

        if (settings.blocksEnabled) {
            getLogger().info("Ores are not veiled by this plugin. On Paper that is anti-xray's job and Paper ships it OFF: set anticheat.anti-xray.enabled to true in config/paper-world-defaults.yml (engine-mode 1 is already right) and remember max-block-height, 64 by default - nothing above it is hidden.");
        }
    }

    @Override
    protected void stop() {
        // Each component may still be null if start threw before creating it, so every step is
        // guarded.
        if (mineListener != null) {
            HandlerList.unregisterAll(mineListener);
            mineListener.clear();
        }
        if (veilListener != null) HandlerList.unregisterAll(veilListener);
        if (espListener != null) HandlerList.unregisterAll(espListener);
        if (watch != null) watch.stop();
        if (blockVeil != null) {
            // Errors for one player are swallowed so the remaining players and the later cleanup
            // steps still run.
            for (Player player : Bukkit.getOnlinePlayers()) {
                try {
                    blockVeil.raeumeAuf(player);
                } catch (RuntimeException ignored) {
                    // best effort while disabling
                }
            }
            blockVeil.clear();
        }
        if (espVeil != null) espVeil.raeumeAlleAuf();
        if (index != null) index.clear();
        if (mineLog != null) mineLog.clear();
    }

    Settings settings() { return settings; }
    MineLog mineLog() { return mineLog; }
    MineDetector detector() { return detector; }
    MineListener mineListener() { return mineListener; }
    RevealProbe probe() { return probe; }
    ChunkIndex index() { return index; }
    BlockVeil blockVeil() { return blockVeil; }
    EspVeil espVeil() { return espVeil; }

    void klage(String message) {
        // Routes the message through the watch's once-a-minute warning throttle.
        watch.klage(new IllegalStateException(message));
    }

    private void indiziereGeladenes() {
        if (!settings.blocksEnabled) return;
        for (World world : Bukkit.getWorlds()) {
            // Chunks cannot be read concurrently - schedule the read on its own region.
            for (Chunk chunk : world.getLoadedChunks()) {
                // Chunk coordinates times 16 plus 8 give the chunk's centre block, e.g. chunk (3,
                // -2) maps to x 56, z -24. The height 64 only places the location and does not
                // affect what is indexed.
                Scheduler.atLocation(this,
                        new Location(world, (chunk.getX() << 4) + 8, 64.0, (chunk.getZ() << 4) + 8),
                        () -> {
                            // The task can run after the chunk has unloaded, so it is checked
                            // again before reading.
                            if (world.isChunkLoaded(chunk.getX(), chunk.getZ())) {
                                index.index(chunk, settings, getLogger());
                            }
                        });
            }
        }
    }

    void reloadAll() {
        reloadConfigFile();
        Settings fresh = new Settings(config().yaml(), getLogger());
        // Published before anything else, so the rebuilt index and restarted sweeps use the new
        // values.
        this.settings = fresh;
        mineLog.windowMillis(fresh.windowMillis);
        // Cleared and rebuilt because the set of hidden block types may have changed.
        index.clear();
        indiziereGeladenes();
        // Always stopped here; if a veil is still on, start below restarts it at the new interval.
        watch.stop();
        if (!fresh.blocksEnabled) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // raeumeAuf runs on each player's own entity thread, and only if the player is
                // still online by then.
                Scheduler.atEntity(this, player, () -> {
                    if (player.isOnline()) blockVeil.raeumeAuf(player);
                });
            }
        }
        if (fresh.blocksEnabled || fresh.espEnabled) watch.start(fresh.intervalTicks);
        if (!fresh.espEnabled) espVeil.raeumeAlleAuf();
    }

    void alert(String key, Map<String, String> placeholders) {
        // Same lookup as tell: a blank message sends nothing.
        String template = config().yaml().getString("messages." + key, "");
        if (template == null || template.isEmpty()) return;
        String line = Text.chat(Text.apply(config().yaml().getString("prefix", "") + template, placeholders));
        // The console gets the template without the prefix, passed through Text.strip.
        if (settings.logToConsole) getLogger().info(Text.strip(Text.apply(template, placeholders)));
        // Captured now, so a reload before the scheduled task runs does not change who is alerted.
        String permission = settings.alertsNode;
        // Die Spielerliste gehört der globalen Region.
        Scheduler.global(this, () -> {
            // A copy is iterated so players joining or leaving during the loop do not disturb it.
            for (Player admin : List.copyOf(Bukkit.getOnlinePlayers())) {
                if (!admin.hasPermission(permission)) continue;
                // Jeder Admin sitzt in seiner eigenen Region - sie bekommen die Meldung jeweils dort, wo sie stehen.
                Scheduler.atEntity(this, admin, () -> {
                    if (admin.isOnline()) admin.sendMessage(line);
                });
            }
        });
    }

    private void bind(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        // A command missing from plugin.yml is logged and skipped rather than failing start.
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        if (executor instanceof TabCompleter completer) command.setTabCompleter(completer);
    }
}
