// Stand-in for the Bukkit API (stubs/, never shipped).
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;

public class BlockExplodeEvent extends BlockEvent {
    private final List<Block> blocks;

    /**
     * No explosion yield here, unlike Bukkit's BlockExplodeEvent, which carries one.
     */
    public BlockExplodeEvent(Block source, List<Block> blocks) {
        super(source);
        this.blocks = new ArrayList<>(blocks);
    }

    public List<Block> blockList() { return blocks; }
}
