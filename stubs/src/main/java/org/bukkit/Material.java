// Stand-in for the Bukkit API (stubs/, never shipped): the block kinds the plug-in, its settings and the tries use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(false, false), CAVE_AIR(false, false), GLASS(false, false), STONE, DEEPSLATE, GRANITE, DIORITE, ANDESITE,
    TUFF, DIRT, NETHERRACK, GOLD_ORE, EMERALD_ORE, DIAMOND_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_DIAMOND_ORE,
    ANCIENT_DEBRIS, BARREL(true, true), CHEST(false, true), TRAPPED_CHEST(false, true), ENDER_CHEST(false, true),
    SPAWNER(false, true), SHULKER_BOX(false, true);

    private final boolean occluding;
    /** Whether the block carries a tile entity (a chest, a spawner, ...). */
    private final boolean tile;

    Material() {
        this(true, false);
    }

    Material(boolean occluding, boolean tile) {
        this.occluding = occluding;
        this.tile = tile;
    }

    public boolean isOccluding() { return occluding; }
    boolean isTile() { return tile; }
    public BlockData createBlockData() { return new BlockData(this); }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
