/*
 * Builds and holds, per world and chunk, the positions of hidden-material tile entities and a
 * disguise block for each, computed once when index scans a chunk. index reads the chunk's tile
 * entities and keeps those whose type is in settings.hidden and whose y is at most maxY. It packs
 * each kept position with packe, picks a disguise with tarnung, and stores both as parallel arrays
 * in an Entry. BlockVeil reads entries through at and empty and decodes them with the entpacke
 * helpers and blockKey, while vergissChunk, vergissWelt and clear drop entries; both map levels
 * are ConcurrentHashMaps.
 */
package net.beltaza.antixray;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * Welche Bloecke jeder Chunk <em>verbirgt</em> und welche Bloecke an ihre Stelle treten (die Tarnung),
 * beides beim Indizieren vorberechnet.
 *
 * <p>Erfasst werden nur die Tile-Entities eines Chunks, deren Material verborgen werden soll.
 */
final class ChunkIndex {

    /**
     * Ein Chunk, vorberechnet: seine Bloecke in kompakter Form ({@code (y+64)<<8 | x<<4 | z} als int) und
     * zu jedem der Block, als den man ihn <em>sieht</em>.
     */
    record Entry(int[] positions, BlockData[] masks) {
        /**
         * index never stores an entry without positions, but readers still check.
         */
        boolean isEmpty() {
            return positions.length == 0;
        }
    }

    /**
     * {@code Chunk#getTileEntities(boolean)} statt {@link Chunk#getTileEntities()}, falls vorhanden;
     * sonst bleibt es beim alten Weg. Einmal nachgesehen statt bei jedem Ladevorgang.
     */
    private static final Method SCHONEND = suchePaperFassung();

    /**
     * Looked up once at class load; null when Chunk has no getTileEntities(boolean).
     */
    private static Method suchePaperFassung() {
        try {
            return Chunk.class.getMethod("getTileEntities", boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Die sechs Nachbarn eines Blocks: unten, oben, +x, -x, +z, -z. */
    static final int[][] NACHBARN = new int[][] {{0, -1, 0}, {0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Erst die Welt, dann der Chunk. */
    private final Map<UUID, Map<Long, Entry>> byWorld = new ConcurrentHashMap<>();

    /** Tastet {@code chunk} ab und legt seinen Eintrag an oder entfernt ihn. */
    void index(Chunk chunk, Settings settings, Logger logger) {
        // An empty world list means every world is indexed; otherwise chunks of other worlds
        // return here without a scan.
        if (!settings.blockWorlds.isEmpty() && !settings.blockWorlds.contains(chunk.getWorld().getName())) {
            return;
        }

        BlockState[] tileEntities = tileEntities(chunk);
        // A chunk without tile entities cannot hold hidden blocks, so any earlier entry for it is
        // dropped.
        if (tileEntities.length == 0) {
            vergissChunk(chunk.getWorld(), chunk.getX(), chunk.getZ());
            return;
        }

        List<Integer> positionen = new ArrayList<>();
        List<BlockData> masken = new ArrayList<>();
        for (BlockState z : tileEntities) {
            // Only tile entities whose material is hidden and whose y does not exceed maxY are
            // kept.
            if (!settings.hidden.contains(z.getType())) continue;
            if (z.getY() > settings.maxY) continue;
            positionen.add(packe(z.getX(), z.getY(), z.getZ()));
            // The disguise is taken from the surroundings at scan time and stays fixed until the
            // chunk is indexed again.
            masken.add(tarnung(z.getBlock(), settings));
        }
        if (positionen.isEmpty()) {
            vergissChunk(chunk.getWorld(), chunk.getX(), chunk.getZ());
            return;
        }

        // Copied into arrays so the loop in BlockVeil.ziel reads primitives by index; index i in
        // both arrays describes the same block.
        int[] p = new int[positionen.size()];
        BlockData[] s = new BlockData[positionen.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = positionen.get(i);
            s[i] = masken.get(i);
        }
        // put replaces any previous entry for this chunk, so indexing again overwrites it.
        welt(chunk.getWorld()).put(chunkKey(chunk.getX(), chunk.getZ()), new Entry(p, s));
    }

    private BlockState[] tileEntities(Chunk chunk) {
        if (SCHONEND != null) {
            try {
                // Called with false; if the reflective call throws or returns another type, the
                // plain getTileEntities() below is used.
                return (BlockState[]) SCHONEND.invoke(chunk, false);
            } catch (ReflectiveOperationException | ClassCastException ignoriert) {
            }
        }
        return chunk.getTileEntities();
    }

    /**
     * Welcher Block soll an diese Stelle treten? Die feste Tarnung, falls eingestellt; sonst der erste
     * undurchsichtige, nicht verborgene Nachbar; sonst Stein bzw. Tiefenschiefer unter y = 0.
     */
    private BlockData tarnung(Block block, Settings s) {
        // A fixed disguise always wins over any neighbor.
        if (s.fixedDisguise != null) return s.fixedDisguise.createBlockData();

        // Neighbors are tried below, above, +x, -x, +z, -z; the first that occludes and is not
        // itself hidden is copied.
        for (int[] d : NACHBARN) {
            Material m = block.getRelative(d[0], d[1], d[2]).getType();
            if (!m.isOccluding()) continue; // Luft, Wasser, Glas
            if (s.hidden.contains(m)) continue; // selbst ein verborgener Block
            return m.createBlockData();
        }
        // Kein passender Nachbar gefunden.
        return (block.getY() < 0 ? Material.DEEPSLATE : Material.STONE).createBlockData();
    }

    // ------------------------------------------------------------------------------------------------
    // Entnahme
    // ------------------------------------------------------------------------------------------------

    Entry at(World welt, int cx, int cz) {
        // Null when the world or the chunk has no entry.
        Map<Long, Entry> chunks = byWorld.get(welt.getUID());
        return chunks == null ? null : chunks.get(chunkKey(cx, cz));
    }

    boolean empty(World welt) {
        Map<Long, Entry> chunks = byWorld.get(welt.getUID());
        return chunks == null || chunks.isEmpty();
    }

    void vergissChunk(World welt, int cx, int cz) {
        Map<Long, Entry> chunks = byWorld.get(welt.getUID());
        if (chunks != null) chunks.remove(chunkKey(cx, cz));
    }

    void vergissWelt(World welt) {
        byWorld.remove(welt.getUID());
    }

    void clear() {
        byWorld.clear();
    }

    int chunks() {
        int n = 0;
        for (Map<Long, Entry> chunks : byWorld.values()) n += chunks.size();
        return n;
    }

    int bloecke() {
        int n = 0;
        for (Map<Long, Entry> chunks : byWorld.values())
            for (Entry z : chunks.values()) n += z.positions().length;
        return n;
    }

    // ------------------------------------------------------------------------------------------------
    // Schluessel
    // ------------------------------------------------------------------------------------------------

    private Map<Long, Entry> welt(World welt) {
        // Creates the world's map on first use; only index writes through it.
        return byWorld.computeIfAbsent(welt.getUID(), k -> new ConcurrentHashMap<>());
    }

    static long chunkKey(int cx, int cz) {
        // z is masked to the low 32 bits so a negative z does not fill the high bits holding x
        // with ones.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** Position innerhalb eines Chunks: {@code y+64} ab Bit 8, dann x und z mit je 4 Bit. */
    static int packe(int x, int y, int z) {
        // x and z keep only their chunk-local low 4 bits; e.g. x = -3, y = 12, z = 5 gives (76 <<
        // 8) | (13 << 4) | 5 = 19669.
        return ((y + 64) << 8) | ((x & 0xF) << 4) | (z & 0xF);
    }

    static int entpackeY(int packed) {
        // Reverses the +64 offset: 19669 >> 8 = 76, and 76 - 64 = 12.
        return (packed >> 8) - 64;
    }

    static int entpackeDx(int packed) {
        return (packed >> 4) & 0xF;
    }

    static int entpackeDz(int packed) {
        return packed & 0xF;
    }

    /** Globaler Schluessel eines Blocks: x mit 26 Bit ab Bit 38, z mit 26 Bit ab Bit 12, {@code y+64} mit 12 Bit. */
    static long blockKey(int x, int y, int z) {
        // x and z are masked to 26 bits so negative values do not spill into other fields; y+64
        // must fit 12 bits, i.e. y from -64 to 4031.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | ((y + 64) & 0xFFF);
    }
}
