// Stand-in for the Bukkit API (stubs/, never shipped): a world as a block map (unset: air from y 64 up, stone below, deepslate below 0), its loaded chunks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class World {
    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }
    public boolean isChunkLoaded(int cx, int cz) { return chunks.containsKey(key(cx, cz)); }

    public Chunk getChunkAt(int cx, int cz) {
        Chunk chunk = chunks.get(key(cx, cz));
        return chunk != null ? chunk : new Chunk(this, cx, cz);
    }

    /** The entities in this world, online players included. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            if (player.getWorld() == this) all.add(player);
        }
        return all;
    }

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), y >= 64 ? Material.AIR : y >= 0 ? Material.STONE : Material.DEEPSLATE);
    }

    /** Host action: sets a block; the clients of players in this world are sent the change. */
    public void setType(int x, int y, int z, Material type) {
        blocks.put(new Pos(x, y, z), type);
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            if (player.getWorld() == this) player.forgetFake(x, y, z);
        }
    }

    BlockState[] tileEntities(int cx, int cz) {
        List<BlockState> states = new ArrayList<>();
        blocks.forEach((pos, type) -> {
            if (type.isTile() && pos.x() >> 4 == cx && pos.z() >> 4 == cz) {
                states.add(getBlockAt(pos.x(), pos.y(), pos.z()).getState());
            }
        });
        return states.toArray(new BlockState[0]);
    }

    /** Host action. */
    public Chunk loadChunk(int cx, int cz) {
        Chunk chunk = chunks.get(key(cx, cz));
        if (chunk == null) {
            chunk = new Chunk(this, cx, cz);
            chunks.put(key(cx, cz), chunk);
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    /** Host action. */
    public void unloadChunk(int cx, int cz) {
        Chunk chunk = chunks.get(key(cx, cz));
        if (chunk == null) return;
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        chunks.remove(key(cx, cz));
    }

    /** Host action: an entity of a stand-in kind (Zombie, Cow, ...) appears at {@code at}. */
    public <T extends Entity> T spawn(Location at, Class<T> kind) {
        try {
            T entity = kind.getConstructor(Location.class).newInstance(at);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(kind + " cannot be spawned", e);
        }
    }

    public void remove(Entity entity) {
        entities.remove(entity);
    }

    /** Host action: the blocks blow up (a BlockExplodeEvent) and turn to air unless it is cancelled. */
    public void explode(List<Block> destroyed) {
        BlockExplodeEvent event = new BlockExplodeEvent(destroyed.get(0), destroyed);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            for (Block block : event.blockList()) block.setType(Material.AIR);
        }
    }

    private static long key(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }
}
