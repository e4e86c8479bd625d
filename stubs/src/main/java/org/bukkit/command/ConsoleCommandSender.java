// Stand-in for the Bukkit API (stubs/, never shipped): the console holds every permission and prints what it is sent.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[console] " + message);
    }

    public boolean hasPermission(String node) { return true; }
    public String getName() { return "CONSOLE"; }

    /** Host view: every line the console was sent. */
    public List<String> messages() { return messages; }
}
