/*
 * Handles the skantixray command. The first argument picks status, check, probe or reload,
 * case-insensitively, and each subcommand checks its own permission. Every reply goes through the
 * plugin's tell, with placeholders filled from settings, the mine log and the veil components. Tab
 * completion offers the four subcommands and, after check, player names.
 */
package net.beltaza.antixray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.antixray.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class AntiXrayCommand implements CommandExecutor, TabCompleter {

    private final AntiXrayPlugin plugin;

    AntiXrayCommand(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            plugin.tell(sender, "usage");
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "check" -> check(sender, args);
            case "probe" -> probe(sender, args);
            case "reload" -> reload(sender);
            default -> plugin.tell(sender, "usage");
        }
        // Always true, so Bukkit never prints the plugin.yml usage text; an empty or unknown
        // subcommand is answered by the usage message instead.
        return true;
    }

    private void probe(CommandSender sender, String[] args) {
        // Probing needs a Player, so console and command blocks are turned away before the
        // permission check.
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return;
        }
        if (!sender.hasPermission("skantixray.probe")) {
            plugin.tell(sender, "no-permission");
            return;
        }
        int seconds = 5;
        if (args.length >= 2) {
            try {
                // Clamps to 1..60 seconds: "probe 120" runs for 60, and "probe 0" or "probe -3"
                // runs for 1. With no argument the default of 5 stays, and only text that is not
                // an integer gives the probe usage message.
                seconds = Math.max(1, Math.min(60, Integer.parseInt(args[1])));
            } catch (NumberFormatException notANumber) {
                plugin.tell(sender, "probe-usage");
                return;
            }
        }
        plugin.probe().probe(player, seconds);
    }

    private void status(CommandSender sender) {
        if (!sender.hasPermission("skantixray.status")) {
            plugin.tell(sender, "no-permission");
            return;
        }
        Settings settings = plugin.settings();
        // Map.of takes at most ten pairs, so each status line must stay within that; minutes is
        // the window cut to whole minutes, e.g. a 90000 ms window shows 1.
        plugin.tell(sender, "status", Map.of(
                "detection", settings.detectEnabled ? "on" : "off",
                "watched", String.valueOf(settings.watch.size()),
                "filler", String.valueOf(settings.filler.size()),
                "tracked", String.valueOf(plugin.mineLog().tracked()),
                "placed", String.valueOf(plugin.mineListener().platzierteMerker()),
                "finds", String.valueOf(settings.minFinds),
                "ratio", String.valueOf(settings.stonePerFind),
                "minutes", String.valueOf(settings.windowMillis / 60000L)));
        plugin.tell(sender, "status-blocks", Map.of(
                "blocks", settings.blocksEnabled ? "on" : "off",
                "hidden", String.valueOf(settings.hidden.size()),
                "chunks", String.valueOf(plugin.index().chunks()),
                "indexed", String.valueOf(plugin.index().bloecke()),
                "veiled", String.valueOf(plugin.blockVeil().getarnteBloecke()),
                "reveal", String.valueOf(settings.revealRadius),
                "hide", String.valueOf(settings.hideRadius),
                "broke", String.valueOf(plugin.blockVeil().abbauGegenTarnung())));
        plugin.tell(sender, "status-entities", Map.of(
                "entities", settings.espEnabled ? "on" : "off",
                "watched", String.valueOf(plugin.espVeil().beobachteteSpieler()),
                "hiddenmobs", String.valueOf(plugin.espVeil().verborgeneWesen()),
                "always", String.valueOf(settings.espAlwaysVisible),
                "max", String.valueOf(settings.espMaxDistance),
                "rays", String.valueOf(settings.espRaysPerSweep)));
    }

    private void check(CommandSender sender, String[] args) {
        if (!sender.hasPermission("skantixray.check")) {
            plugin.tell(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.tell(sender, "check-usage");
            return;
        }
        // getOfflinePlayer by name never returns null, so an unknown name ends in check-nothing
        // through the missing record rather than here.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        MineLog.Record record = plugin.mineLog().peek(target.getUniqueId());
        if (record == null) {
            plugin.tell(sender, "check-nothing", Map.of("player", args[1]));
            return;
        }
        // All record fields are read under the record's lock so counts, ratio and last position
        // come from one state; the placeholders do the same.
        synchronized (record) {
            // Filler blocks per blind find, rounded: 250 stone over 3 finds gives 83. With no
            // finds it shows "-" instead of dividing by zero.
            String ratio = record.blindFinds == 0 ? "-" : String.valueOf(Math.round((double) record.filler / record.blindFinds));
            plugin.tell(sender, "check", Map.of(
                    "player", target.getName() == null ? args[1] : target.getName(),
                    "finds", String.valueOf(record.blindFinds),
                    "stone", String.valueOf(record.filler),
                    "ratio", ratio,
                    "strikes", String.valueOf(record.strikes),
                    "world", record.lastWorld.isEmpty() ? "-" : record.lastWorld,
                    "x", String.valueOf(record.lastX),
                    "y", String.valueOf(record.lastY),
                    "z", String.valueOf(record.lastZ)));
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("skantixray.reload")) {
            plugin.tell(sender, "no-permission");
            return;
        }
        plugin.reloadAll();
        plugin.tell(sender, "reloaded");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> result = new ArrayList<>();
        if (args.length == 1) {
            for (String option : List.of("status", "check", "probe", "reload")) {
                // Prefix match on the lowercased argument: "re" offers reload, and an empty
                // argument offers all four.
                if (option.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    result.add(option);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("check")) {
            // Completing the player name is left to Players.visibleNames, given the sender and
            // what was typed so far.
            result.addAll(Players.visibleNames(sender, args[1]));
        }
        return result;
    }
}
