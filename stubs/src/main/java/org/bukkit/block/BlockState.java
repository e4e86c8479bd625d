// Stand-in for the Bukkit API (stubs/, never shipped): a block's kind as read at one moment.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;
    private final Material type;

    BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
}
