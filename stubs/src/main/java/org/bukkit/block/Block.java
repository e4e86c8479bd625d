// Stand-in for the Bukkit API (stubs/, never shipped): one position of a world's block map.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * A class here, where Bukkit's Block is an interface; getState keeps only the kind, not Bukkit's
 * block data or tile contents.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public BlockState getState() { return new BlockState(this, getType()); }
}
