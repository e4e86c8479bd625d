// Stand-in for the Bukkit API (stubs/, never shipped): a plugin's name, data folder, logger, resources, commands and on/off state.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private boolean enabled;

    /** Host action, done by PluginManager.install. */
    public void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // Records are printed straight to standard output instead of passing through the server's
        // logger as in Bukkit.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord line) {
                System.out.println("[" + description.getName() + "] " + line.getLevel() + ": " + line.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public String getName() { return description.getName(); }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public boolean isEnabled() { return enabled; }

    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginManager().getCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Copies a file bundled with the plugin into its data folder. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        // An existing file with replace false is skipped silently here, while Bukkit logs a
        // warning.
        if (target.exists() && !replace) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("No resource " + path + " in " + getName());
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Public here, while Bukkit's setEnabled is protected, so the stub PluginManager can call it.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }
}
