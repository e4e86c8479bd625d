// Stand-in for the Bukkit API (stubs/, never shipped): a 16 x 16 column of a world; its tile entities are its tile-entity blocks.
package org.bukkit;

import org.bukkit.block.BlockState;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    public BlockState[] getTileEntities() {
        return world.tileEntities(x, z);
    }
}
