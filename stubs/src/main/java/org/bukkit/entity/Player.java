// Stand-in for the Bukkit API (stubs/, never shipped): a player with plain permission grants and a client that keeps what it was sent.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements CommandSender, OfflinePlayer, ProjectileSource {
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    /** Client: blocks it was sent in place of the world's, by x, y, z. */
    private final Map<List<Integer>, Material> sent = new HashMap<>();
    /** Client: entities it was told to hide. */
    private final Set<Entity> hidden = new HashSet<>();
    private boolean online;

    public Player(String name, Location at) {
        super(EntityType.PLAYER, at, uuidOf(name));
        this.name = name;
    }

    /** Offline-mode id: the same name gives the same player. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public boolean hasPermission(String node) { return permissions.contains(node); }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity); }
    public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity); }
    public boolean canSee(Entity entity) { return !hidden.contains(entity); }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    public void sendBlockChange(Location at, BlockData data) {
        sent.put(List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ()), data.getMaterial());
    }

    public void sendBlockChanges(Collection<BlockState> states) {
        for (BlockState state : states) sent.put(List.of(state.getX(), state.getY(), state.getZ()), state.getType());
    }

    public boolean performCommand(String line) {
        return Bukkit.getServer().dispatchCommand(this, line);
    }

    @Override
    public boolean teleport(Location to) {
        World from = getWorld();
        super.teleport(to);
        if (online && from != to.getWorld()) {
            forgetClient();
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    /** Host action: sets the player online, as Server.join does. */
    public void setOnline(boolean online) { this.online = online; }

    /** Host action. */
    public void grant(String... nodes) { Collections.addAll(permissions, nodes); }

    /** Host view: every chat line the player was sent. */
    public List<String> messages() { return messages; }

    /** Host view: the block the client shows at x, y, z. */
    public Material sees(int x, int y, int z) {
        return sent.getOrDefault(List.of(x, y, z), getWorld().typeAt(x, y, z));
    }

    /** The server sent the real block at x, y, z (it changed). */
    public void forgetFake(int x, int y, int z) { sent.remove(List.of(x, y, z)); }

    /** Host action: breaks the block unless a listener cancels it. */
    public boolean breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) block.setType(Material.AIR);
        return !event.isCancelled();
    }

    /** Host action: places a block, taken back when a listener cancels it. */
    public void placeBlock(Block block, Material type) {
        Material before = block.getType();
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) block.setType(before);
    }

    /** Host action: the player leaves; the client forgets what it was sent. */
    public void quit() {
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
        forgetClient();
    }

    private void forgetClient() {
        sent.clear();
        hidden.clear();
    }
}
