/*
 * Exposes PlaceholderAPI placeholders under the skantixray identifier. Settings keys are answered
 * for any request. Per-player keys read that player's MineLog record, giving zeros or the
 * configured no-find text when there is none. The constructor is private, so instances come only
 * from the static register, which the plugin calls once PlaceholderAPI is found.
 */
package net.beltaza.antixray;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

final class AntiXrayPlaceholders extends PlaceholderExpansion {

    private final AntiXrayPlugin plugin;

    private AntiXrayPlaceholders(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(AntiXrayPlugin plugin) {
        return new AntiXrayPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skantixray";
    }

    @Override
    public String getAuthor() {
        return "Northwind Devs";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions, since this
        // one is registered only once, from start.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Keys match in lowercase, so %skantixray_Finds% and %skantixray_finds% give the same
        // value.
        String key = params.toLowerCase(Locale.ROOT);
        Settings settings = plugin.settings();
        switch (key) {
            case "detection": return String.valueOf(settings.detectEnabled);
            case "window_minutes": return String.valueOf(settings.windowMillis / 60000L);
            case "min_finds": return String.valueOf(settings.minFinds);
            case "stone_per_find": return String.valueOf(settings.stonePerFind);
            case "ores": return String.valueOf(settings.watch.size());
            case "tracked": return String.valueOf(plugin.mineLog().tracked());
            default: break;
        }
        // The settings keys above need no player; the rest do, and get an empty string without
        // one.
        if (player == null) return "";
        MineLog.Record record = plugin.mineLog().peek(player.getUniqueId());
        if (record == null) {
            return switch (key) {
                case "finds", "stone", "ratio", "strikes", "last_x", "last_y", "last_z" -> "0";
                case "last", "last_world" -> ohneFund();
                // null marks an unknown key for PlaceholderAPI.
                default -> null;
            };
        }
        synchronized (record) {
            return switch (key) {
                case "finds" -> String.valueOf(record.blindFinds);
                case "stone" -> String.valueOf(record.filler);
                // Unlike the check command, this yields 0 rather than "-" when there are no finds,
                // so the value stays numeric.
                case "ratio" -> String.valueOf(record.blindFinds == 0 ? 0L : Math.round((double) record.filler / record.blindFinds));
                case "strikes" -> String.valueOf(record.strikes);
                case "last_world" -> record.lastWorld.isEmpty() ? ohneFund() : record.lastWorld;
                case "last_x" -> String.valueOf(record.lastX);
                case "last_y" -> String.valueOf(record.lastY);
                case "last_z" -> String.valueOf(record.lastZ);
                case "last" -> record.lastWorld.isEmpty() ? ohneFund() : ort(record);
                default -> null;
            };
        }
    }

    private String ort(MineLog.Record record) {
        // The default format joins world and coordinates with spaces, e.g. "world 120 -34 88".
        String format = plugin.config().yaml().getString("placeholders.location-format", "%world% %x% %y% %z%");
        if (format == null) return "";
        return format
                .replace("%world%", record.lastWorld)
                .replace("%x%", String.valueOf(record.lastX))
                .replace("%y%", String.valueOf(record.lastY))
                .replace("%z%", String.valueOf(record.lastZ));
    }

    private String ohneFund() {
        String text = plugin.config().yaml().getString("placeholders.no-find", "");
        return text == null ? "" : text;
    }
}
