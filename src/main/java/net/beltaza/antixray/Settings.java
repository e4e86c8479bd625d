/*
 * An immutable snapshot of settings.yml. Every part reads its values from here; reload builds a
 * new Settings and swaps it in whole. Material names that the server does not know are warned
 * about through the logger and skipped.
 */
package net.beltaza.antixray;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * All fields are final and set once in the constructor, and every set handed out is unmodifiable,
 * so a snapshot can be shared between threads and is replaced, not edited, when settings change.
 */
final class Settings {

    // Erkennung beim Abbau
    final boolean detectEnabled;
    final Set<Material> watch;
    final Set<Material> filler;
    final int minFinds;
    final int stonePerFind;
    /**
     * Kept in milliseconds so that time checks can subtract it directly from clock readings.
     */
    final long windowMillis;
    final boolean logToConsole;
    final String alertsNode;

    // Block-Schleier
    final boolean blocksEnabled;
    final Set<String> blockWorlds;
    final Set<Material> hidden;
    final int maxY;
    /**
     * Null means no fixed disguise: the key is empty, or its name was unknown and skipped with a
     * warning.
     */
    final Material fixedDisguise;
    final int revealRadius;
    final int hideRadius;

    // Beide Schleier
    final String bypassNode;
    final int intervalTicks;

    // Wesen-Schleier
    final boolean espEnabled;
    final int espAlwaysVisible;
    final int espMaxDistance;
    final int espRaysPerSweep;
    final EntityRules entityRules;

    /**
     * Each key falls back to the default given in its call when the file lacks it, so a partial
     * file still yields a full snapshot.
     */
    Settings(ConfigurationSection yaml, Logger logger) {
        detectEnabled = yaml.getBoolean("detection.enabled", true);
        watch = materialien(yaml, "detection.ores", logger);
        filler = materialien(yaml, "detection.filler", logger);
        minFinds = yaml.getInt("detection.min-finds", 4);
        stonePerFind = yaml.getInt("detection.stone-per-find", 20);
        // The int from the file is multiplied by the long 1000L, so the product is computed as a
        // long and cannot overflow an int: the default 600 seconds gives 600000 ms.
        windowMillis = yaml.getInt("detection.window-seconds", 600) * 1000L;
        logToConsole = yaml.getBoolean("detection.log-to-console", true);
        alertsNode = yaml.getString("detection.alerts-permission", "skantixray.alerts");

        blocksEnabled = yaml.getBoolean("blocks.enabled", true);
        // A missing list gives an empty set; duplicate world names collapse to one entry.
        blockWorlds = Set.copyOf(yaml.getStringList("blocks.worlds"));
        hidden = materialien(yaml, "blocks.hidden", logger);
        maxY = yaml.getInt("blocks.max-y", 64);
        String tarnung = yaml.getString("blocks.disguise", "");
        // The empty default is tested first, so a missing key never reaches the material lookup
        // and logs no warning.
        fixedDisguise = tarnung.isEmpty() ? null : material(tarnung, "blocks.disguise", logger);
        revealRadius = yaml.getInt("blocks.reveal-radius", 8);
        hideRadius = yaml.getInt("blocks.hide-radius", 16);

        bypassNode = yaml.getString("bypass-permission", "skantixray.bypass");
        intervalTicks = yaml.getInt("interval-ticks", 20);

        entityRules = new EntityRules(yaml.getConfigurationSection("entities.hide"));
        // Ohne eine Art, die verborgen werden darf, hat der Wesen-Schleier nichts zu tun.
        espEnabled = yaml.getBoolean("entities.enabled", true) && entityRules.irgendetwasAn();
        espAlwaysVisible = yaml.getInt("entities.always-visible", 8);
        espMaxDistance = yaml.getInt("entities.max-distance", 48);
        espRaysPerSweep = yaml.getInt("entities.rays-per-sweep", 64);
    }

    /**
     * Unknown names are dropped one by one, so a list with one typo still keeps its other
     * materials; duplicates collapse in the EnumSet.
     */
    private static Set<Material> materialien(ConfigurationSection yaml, String pfad, Logger logger) {
        Set<Material> menge = EnumSet.noneOf(Material.class);
        for (String name : yaml.getStringList(pfad)) {
            Material material = material(name, pfad, logger);
            if (material != null) menge.add(material);
        }
        return Collections.unmodifiableSet(menge);
    }

    /**
     * Returns null for a name the server does not know; the warning carries the key path so the
     * bad entry can be found in the file.
     */
    private static Material material(String name, String pfad, Logger logger) {
        Material material = Material.matchMaterial(name);
        if (material == null) logger.warning("Unknown material '" + name + "' in " + pfad + " - skipped.");
        return material;
    }
}
