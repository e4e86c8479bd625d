// Stand-in for the Bukkit API (stubs/, never shipped): the look of a block as sent to a client.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() { return material; }
}
