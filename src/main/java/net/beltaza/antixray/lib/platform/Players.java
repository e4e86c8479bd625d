/*
 * Player names for tab completion: online players the sender can see, matched by prefix.
 */
package net.beltaza.antixray.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Players {

    private Players() {
    }

    /** Namen der Spieler, die {@code sender} sehen kann und die mit {@code prefix} beginnen (ohne Gross/Klein). */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        String anfang = prefix.toLowerCase(Locale.ROOT);
        List<String> namen = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player selbst && !selbst.canSee(player)) continue;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(anfang)) namen.add(player.getName());
        }
        return namen;
    }
}
