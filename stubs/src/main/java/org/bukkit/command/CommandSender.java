// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String node);

    String getName();
}
