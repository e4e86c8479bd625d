/*
 * One YAML file in the plugin's data folder. load copies the bundled file there when it is missing
 * (if asked to) and reads it; no defaults are merged, so a key missing from the file stays missing.
 */
package net.beltaza.antixray.lib.config;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigFile {

    private final JavaPlugin plugin;
    private final String name;
    private YamlConfiguration yaml;

    public ConfigFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** Laedt die Datei; mit {@code kopieren} wird die mitgelieferte Fassung angelegt, falls sie fehlt. */
    public ConfigFile load(boolean kopieren) {
        File datei = new File(plugin.getDataFolder(), name);
        if (kopieren && !datei.exists()) plugin.saveResource(name, false);
        yaml = YamlConfiguration.loadConfiguration(datei);
        return this;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }
}
