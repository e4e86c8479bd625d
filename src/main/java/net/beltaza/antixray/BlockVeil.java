/*
 * Keeps, per player UUID, the set of block keys that player currently sees replaced by a disguise,
 * and brings that set into line with what the player should see on each sweep. sweep asks ziel for
 * a target map built from the ChunkIndex entries around the player. It sends fake blocks only for
 * keys not yet disguised and passes keys that dropped out to deckeAuf. deckeAuf resends the real
 * states at once or, for locations owned by another region, through deckeDortAuf via the
 * Scheduler. The vergiss methods prune the shared map when players, positions or chunks go away,
 * and keys are ChunkIndex.blockKey values decoded here by ort and vergissChunk.
 */
package net.beltaza.antixray;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.antixray.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * Verwaltet, welche Bloecke welcher Spieler getarnt sieht.
 *
 * <p>Die Regel ist eine harte Trennung, keine Ueberblendung (siehe {@link #ziel}):
 *
 * <pre>
 *   ≤ revealRadius            → wahr (echter Block)
 *   &gt; hideRadius              → verborgen
 *   dazwischen                → bleibt, wie es zuletzt war
 * </pre>
 *
 * <p><b>Thread:</b> Die Tarnungen liegen in einer {@link java.util.concurrent.ConcurrentHashMap}. Das
 * Lesen des Bestands fremder Regionen wird unter Folia an die Region des Ortes gegeben, das Senden an
 * den Spieler an dessen eigenen Thread.
 */
final class BlockVeil {

    /**
     * Only passed to the Scheduler calls in deckeDortAuf.
     */
    private final AntiXrayPlugin plugin;
    /**
     * Source of the hidden positions and their precomputed disguises; read by ziel, and consulted
     * in sweep to skip worlds with nothing indexed.
     */
    private final ChunkIndex index;

    /** Spieler → die Positionen, die er <em>gefakt</em> sieht. Alles andere ist echt. */
    private final Map<UUID, Set<Long>> getarnt = new ConcurrentHashMap<>();

    /** Zaehler fuer die Statistik. */
    private volatile int abbauGegenTarnung;

    BlockVeil(AntiXrayPlugin plugin, ChunkIndex index) {
        this.plugin = plugin;
        this.index = index;
    }

    /**
     * Bringt das, was {@code spieler} sieht, mit dem in Einklang, was er sehen soll. Nur ein <em>Delta</em>
     * geht hinaus — unveraenderte Bloecke werden nicht angefasst.
     */
    void sweep(Player spieler, Settings settings) {
        World welt = spieler.getWorld();
        UUID uuid = spieler.getUniqueId();

        // Disguise is off for this player when they hold the bypass permission, when block hiding
        // is disabled, or when a world list is set that does not name this world; an empty list
        // means every world.
        boolean aus =
                spieler.hasPermission(settings.bypassNode)
                        || !settings.blocksEnabled
                        || (!settings.blockWorlds.isEmpty()
                                && !settings.blockWorlds.contains(welt.getName()));

        Set<Long> wirdGetarnt = getarnt.get(uuid);
        // Off with nothing disguised means nothing to undo; off with disguises left over
        // continues, so the empty target below reveals all of them.
        if (aus && (wirdGetarnt == null || wirdGetarnt.isEmpty())) return;
        // Diese Welt hat keinen indizierten verborgenen Block und der Spieler sieht nichts getarnt:
        // nichts zu tun, der Umkreis muss nicht durchsucht werden.
        if (!aus && index.empty(welt) && (wirdGetarnt == null || wirdGetarnt.isEmpty()))
            return;

        // An empty target makes every disguised key count as left, so switching off reveals
        // everything in one pass.
        Map<Long, BlockData> ziel = aus ? Map.of() : ziel(spieler, settings);

        // The set exists from here on so the compare and replace steps work on it uniformly; it is
        // removed again at the end if it stays empty.
        if (wirdGetarnt == null) getarnt.put(uuid, wirdGetarnt = ConcurrentHashMap.newKeySet());

        for (Map.Entry<Long, BlockData> eintrag : ziel.entrySet()) {
            // Keys already disguised are not resent; only new disguises go out, each as a single
            // block change.
            if (wirdGetarnt.contains(eintrag.getKey())) continue;
            spieler.sendBlockChange(ort(welt, eintrag.getKey()), eintrag.getValue());
        }

        List<Long> verlassen = null;
        // Keys disguised before but missing from the target are collected first and revealed
        // together, so deckeAuf can batch the real blocks per region.
        for (long key : wirdGetarnt) {
            if (!ziel.containsKey(key)) {
                if (verlassen == null) verlassen = new ArrayList<>();
                verlassen.add(key);
            }
        }
        if (verlassen != null) deckeAuf(spieler, welt, verlassen);

        // The set is replaced only after the sends; the callback scheduled by deckeAuf checks this
        // set later, so only a later sweep that puts a key back can cancel its pending reveal.
        wirdGetarnt.clear();
        wirdGetarnt.addAll(ziel.keySet());
        // Removing empty sets keeps the map to players with active disguises, which the early
        // returns at the top rely on to skip work.
        if (wirdGetarnt.isEmpty()) getarnt.remove(uuid);
    }

    /** Berechnet die Tarnung, die {@code spieler} sehen sollte: Position → gefaelschter Block. */
    private Map<Long, BlockData> ziel(Player spieler, Settings settings) {
        World welt = spieler.getWorld();
        int x0 = spieler.getLocation().getBlockX();
        int y0 = spieler.getLocation().getBlockY();
        int z0 = spieler.getLocation().getBlockZ();
        // The chunk radius covers hideRadius plus one extra chunk, because the player can stand
        // anywhere inside their own chunk; with hideRadius 16 this is ceil(16/16)+1 = 2, so a 5×5
        // square of chunks is scanned.
        int reichweiteInChunks = (int) Math.ceil(settings.hideRadius / 16.0) + 1;
        // >> 4 is a floor division by 16, so block x0 = -1 lies in chunk -1, not 0.
        int chunkX0 = x0 >> 4;
        int chunkZ0 = z0 >> 4;

        // Distances are compared squared, in long, to avoid a square root and int overflow; with
        // revealRadius 8 and hideRadius 16 the thresholds are 64 and 256.
        long quadratEnge = (long) settings.revealRadius * settings.revealRadius;
        long quadratWeite = (long) settings.hideRadius * settings.hideRadius;
        // The result of the previous sweep decides the band between the two radii.
        Set<Long> jetzigerZustand = getarnt.get(spieler.getUniqueId());

        Map<Long, BlockData> ziel = new HashMap<>();
        for (int cx = chunkX0 - reichweiteInChunks; cx <= chunkX0 + reichweiteInChunks; cx++) {
            for (int cz = chunkZ0 - reichweiteInChunks; cz <= chunkZ0 + reichweiteInChunks; cz++) {
                ChunkIndex.Entry chunk = index.at(welt, cx, cz);
                // Chunks with no index entry or no hidden blocks add nothing.
                if (chunk == null || chunk.isEmpty()) continue;

                int[] pos = chunk.positions();
                for (int i = 0; i < pos.length; i++) {
                    int p = pos[i];
                    // The packed value holds only the offset 0..15 inside the chunk; adding cx <<
                    // 4 restores world x, e.g. chunk -1 with offset 13 gives -16 + 13 = -3.
                    int x = (cx << 4) + ChunkIndex.entpackeDx(p);
                    int y = ChunkIndex.entpackeY(p);
                    int z = (cz << 4) + ChunkIndex.entpackeDz(p);

                    long dx = x - x0, dy = y - y0, dz = z - z0;
                    long quadratAbstand = dx * dx + dy * dy + dz * dz;
                    long schluessel = ChunkIndex.blockKey(x, y, z);

                    boolean tarnen;
                    // With thresholds 64 and 256, a block at squared distance 50 is real, one at
                    // 300 is disguised, and one at 100 keeps whatever the player saw last sweep,
                    // so moving back and forth across one radius does not flip the block every
                    // sweep.
                    if (quadratAbstand <= quadratEnge) tarnen = false; // echt
                    else if (quadratAbstand > quadratWeite) tarnen = true; // verborgen
                    else tarnen = jetzigerZustand != null && jetzigerZustand.contains(schluessel);

                    // masks shares its index with positions, so entry i is the disguise of
                    // position i.
                    if (tarnen) ziel.put(schluessel, chunk.masks()[i]);
                }
            }
        }
        return ziel;
    }

    /** Hebt fuer {@code spieler} die Tarnung an <em>allen</em> Bloecken auf. */
    void raeumeAuf(Player spieler) {
        // Removing the set first means istGetarnt already reports nothing disguised for this
        // player before the real blocks go out.
        Set<Long> wirdGetarnt = getarnt.remove(spieler.getUniqueId());
        if (wirdGetarnt == null || wirdGetarnt.isEmpty()) return;
        deckeAuf(spieler, spieler.getWorld(), wirdGetarnt);
    }

    /** Sendet die echten Bloecke an {@code spieler} und laesst ihn wieder sehen, was die Welt sagt. */
    private void deckeAuf(Player spieler, World welt, Iterable<Long> positionen) {
        // Blocks this thread may read are collected into one batch; the rest are grouped by chunk
        // so each group costs one region hop.
        List<BlockState> ausBestand = null;
        // Orte fremder Regionen werden nach Chunk gruppiert und dort gelesen.
        Map<Long, List<Location>> jeChunk = null;
        for (long key : positionen) {
            Location o = ort(welt, key);
            // Positions in unloaded chunks are skipped, and no real block is sent for them.
            if (!geladen(o)) continue;
            // Without Folia, hier is always true, so everything is read here and sent in the
            // single batch below.
            if (hier(o)) {
                if (ausBestand == null) ausBestand = new ArrayList<>();
                ausBestand.add(o.getBlock().getState());
            } else {
                if (jeChunk == null) jeChunk = new HashMap<>();
                // Chunk x goes into the high 32 bits and chunk z into the low 32; the key only
                // groups locations in this local map.
                jeChunk.computeIfAbsent(
                                ((long) (o.getBlockX() >> 4) << 32) ^ ((o.getBlockZ() >> 4) & 0xffffffffL),
                                k -> new ArrayList<>())
                        .add(o);
            }
        }
        if (ausBestand != null && !ausBestand.isEmpty()) spieler.sendBlockChanges(ausBestand);
        if (jeChunk != null) {
            for (List<Location> orte : jeChunk.values()) deckeDortAuf(spieler, orte);
        }
    }

    /**
     * Liest den Bestand der Bloecke auf dem Thread ihrer Region und schickt ihn dann auf dem Thread des
     * Spielers an diesen.
     */
    private void deckeDortAuf(Player spieler, List<Location> orte) {
        UUID uuid = spieler.getUniqueId();
        World welt = orte.get(0).getWorld();
        // The read is scheduled at the first location; all locations in the list share its chunk,
        // so one task reads them all.
        Scheduler.atLocation(
                plugin,
                orte.get(0),
                () -> {
                    List<BlockState> zustaende = new ArrayList<>();
                    for (Location o : orte) {
                        // The loaded check is repeated because the chunk may have unloaded between
                        // grouping and this task running.
                        if (geladen(o)) zustaende.add(o.getBlock().getState());
                    }
                    if (zustaende.isEmpty()) return;
                    // States read on the region's thread are then sent through the player's own
                    // scheduler.
                    Scheduler.atEntity(
                            plugin,
                            spieler,
                            () -> {
                                // The player may have left or switched worlds while the tasks were
                                // queued; the states would then belong to a world they no longer
                                // see.
                                if (!spieler.isOnline() || spieler.getWorld() != welt) return;
                                // Was in der Zwischenzeit wieder getarnt wurde, bleibt getarnt.
                                zustaende.removeIf(z -> istGetarnt(uuid, ChunkIndex.blockKey(z.getX(), z.getY(), z.getZ())));
                                if (!zustaende.isEmpty()) spieler.sendBlockChanges(zustaende);
                            });
                });
    }

    /** Entfernt einen Spieler vollstaendig. */
    void vergiss(UUID uuid) {
        // Drops the set without sending real blocks, unlike raeumeAuf.
        getarnt.remove(uuid);
    }

    /** Entfernt eine Position aus den Tarnungen <em>aller</em> Spieler. */
    void vergissPosition(long key) {
        // Only forgets the key in every player's set; no real block is sent to anyone.
        for (Set<Long> wirdGetarnt : getarnt.values()) {
            wirdGetarnt.remove(key);
        }
    }

    /** Entfernt alle Positionen eines Chunks aus den Tarnungen aller Spieler. */
    void vergissChunk(int cx, int cz) {
        for (Set<Long> wirdGetarnt : getarnt.values()) {
            wirdGetarnt.removeIf(
                    k -> {
                        int bx = (int) (k >> 38); // bx ist als 26-Bit-Feld mit Vorzeichen gespeichert
                        // z sits in bits 12..37; shifting left by 26 moves its top bit to bit 63,
                        // so the arithmetic shift right by 38 restores it with its sign.
                        int bz = (int) ((k << 26) >> 38);
                        // >> 4 turns block coordinates into chunk coordinates as floor division,
                        // so negative blocks fall into negative chunks.
                        return (bx >> 4) == cx && (bz >> 4) == cz;
                    });
        }
    }

    void clear() {
        getarnt.clear();
    }

    void zaehleAbbauGegenTarnung() {
        abbauGegenTarnung++;
    }

    /** Ob {@code spieler} den Block bei {@code key} <em>gefakt</em> vor sich hat. */
    boolean istGetarnt(UUID spieler, long key) {
        // Also used by the delayed send in deckeDortAuf to hold back positions that were disguised
        // again meanwhile.
        Set<Long> wirdGetarnt = getarnt.get(spieler);
        return wirdGetarnt != null && wirdGetarnt.contains(key);
    }

    int abbauGegenTarnung() {
        return abbauGegenTarnung;
    }

    /** Getarnte Bloecke ueber alle Spieler hinweg. */
    int getarnteBloecke() {
        int n = 0;
        // Sums set sizes across players, so a position disguised for two players counts twice.
        for (Set<Long> wirdGetarnt : getarnt.values()) n += wirdGetarnt.size();
        return n;
    }

    private static Location ort(World welt, long key) {
        // Inverse of ChunkIndex.blockKey: x from the top 26 bits, y as the low 12 bits minus 64
        // (76 gives y = 12), and z sign-extended from bits 12..37.
        return new Location(
                welt, (int) (key >> 38), (int) (key & 0xFFF) - 64, (int) ((key << 26) >> 38));
    }

    private static boolean geladen(Location o) {
        // Only the load state is checked, so getBlock is called on loaded chunks alone.
        return o.getWorld() != null && o.getWorld().isChunkLoaded(o.getBlockX() >> 4, o.getBlockZ() >> 4);
    }

    /**
     * Abfrage, ob der laufende Region-Thread den Ort besitzt; nur unter Folia vorhanden. Im Zweifel
     * gilt „ja“ (siehe {@link #hier}).
     */
    private static final Method EIGENE_REGION = sucheRegionsfrage();

    private static Method sucheRegionsfrage() {
        // Looked up once at class load; without Folia the lookup is skipped and hier always
        // answers true.
        if (!Scheduler.folia()) return null;
        try {
            return Server.class.getMethod(
                    "isOwnedByCurrentRegion", World.class, int.class, int.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static boolean hier(Location o) {
        // With no region check available, every location counts as owned by the current thread.
        if (EIGENE_REGION == null) return true;
        try {
            return (Boolean)
                    EIGENE_REGION.invoke(
                            Bukkit.getServer(), o.getWorld(), o.getBlockX() >> 4, o.getBlockZ() >> 4);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed reflective call also falls back to reading on the current thread.
            return true;
        }
    }

}
