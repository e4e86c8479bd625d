/*
 * The entity veil: hides from each player the mobs that player cannot see, so wall-hacks show
 * nothing. A sweep per player decides for each entity in range that EntityRules lets it hide:
 * close by or in a recent fight with the player it is visible, else a line of sight from the
 * player's eyes decides, at most espRaysPerSweep such checks per sweep. Entities that left the
 * range are shown again and dropped.
 */
package net.beltaza.antixray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class EspVeil {

    /** So lange bleibt ein Kampfgegner sichtbar. */
    static final long KAMPF_MILLIS = 5_000L;

    /** Ein Kampf zwischen zwei Wesen, in der Reihenfolge Opfer, Angreifer. */
    private record Kampf(UUID opfer, UUID angreifer) {
    }

    private final AntiXrayPlugin plugin;
    /** Beobachter → die Wesen, die vor ihm verborgen sind. */
    private final Map<UUID, Set<Entity>> verborgen = new ConcurrentHashMap<>();
    /** Kampf → wann er zuletzt gemeldet wurde. */
    private final Map<Kampf, Long> kaempfe = new ConcurrentHashMap<>();

    EspVeil(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    void sweep(Player spieler, Settings settings) {
        UUID uuid = spieler.getUniqueId();
        if (spieler.hasPermission(settings.bypassNode)) {
            zeige(spieler, verborgen.remove(uuid));
            return;
        }
        Set<Entity> versteckt = verborgen.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
        Location auge = spieler.getEyeLocation();
        int weite = settings.espMaxDistance;
        int strahlen = settings.espRaysPerSweep;
        Set<Entity> imUmkreis = new HashSet<>();
        List<Entity> nah = spieler.getNearbyEntities(weite, weite, weite);
        // Gemischt, damit bei mehr Wesen als Strahlen jedes einmal an die Reihe kommt.
        Collections.shuffle(nah);
        for (Entity wesen : nah) {
            if (!settings.entityRules.darfVerbergen(wesen, spieler)) continue;
            Location mitte = wesen.getLocation().add(0, 1, 0);
            double abstand = auge.distance(mitte);
            if (abstand > weite) continue;
            imUmkreis.add(wesen);
            boolean sichtbar;
            if (abstand <= settings.espAlwaysVisible || imKampf(uuid, wesen.getUniqueId())) sichtbar = true;
            else if (strahlen-- > 0) sichtbar = sichtlinie(auge, mitte);
            else continue; // ohne Strahl bleibt es, wie es war
            if (sichtbar) {
                if (versteckt.remove(wesen)) spieler.showEntity(plugin, wesen);
            } else if (versteckt.add(wesen)) {
                spieler.hideEntity(plugin, wesen);
            }
        }
        // Was nicht mehr im Umkreis ist (oder nicht mehr verborgen werden darf), wird gezeigt und vergessen.
        for (Iterator<Entity> it = versteckt.iterator(); it.hasNext(); ) {
            Entity wesen = it.next();
            if (imUmkreis.contains(wesen)) continue;
            it.remove();
            spieler.showEntity(plugin, wesen);
        }
    }

    /** Ob zwischen den beiden Punkten kein verdeckender Block liegt; in Schritten von einem Viertelblock. */
    static boolean sichtlinie(Location von, Location bis) {
        double dx = bis.getX() - von.getX();
        double dy = bis.getY() - von.getY();
        double dz = bis.getZ() - von.getZ();
        int schritte = (int) Math.ceil(von.distance(bis) * 4);
        for (int i = 1; i < schritte; i++) {
            double t = (double) i / schritte;
            Location punkt = new Location(von.getWorld(), von.getX() + dx * t, von.getY() + dy * t, von.getZ() + dz * t);
            if (punkt.getBlock().getType().isOccluding()) return false;
        }
        return true;
    }

    private boolean imKampf(UUID spieler, UUID wesen) {
        long grenze = System.currentTimeMillis() - KAMPF_MILLIS;
        Long a = kaempfe.get(new Kampf(spieler, wesen));
        Long b = kaempfe.get(new Kampf(wesen, spieler));
        return (a != null && a >= grenze) || (b != null && b >= grenze);
    }

    void merkeKampf(UUID opfer, UUID angreifer) {
        kaempfe.put(new Kampf(opfer, angreifer), System.currentTimeMillis());
    }

    /** Ein Wesen ist gestorben. */
    void vergissWesen(UUID wesen) {
        for (Set<Entity> versteckt : verborgen.values()) versteckt.removeIf(e -> e.getUniqueId().equals(wesen));
        kaempfe.keySet().removeIf(k -> k.opfer().equals(wesen) || k.angreifer().equals(wesen));
    }

    /** Ein Spieler ist gegangen oder hat die Welt gewechselt: sein Client hat alles vergessen. */
    void vergiss(UUID spieler) {
        verborgen.remove(spieler);
        kaempfe.keySet().removeIf(k -> k.opfer().equals(spieler) || k.angreifer().equals(spieler));
    }

    /** Zeigt allen Spielern alles wieder und vergisst alles. */
    void raeumeAlleAuf() {
        for (Player spieler : List.copyOf(Bukkit.getOnlinePlayers())) zeige(spieler, verborgen.remove(spieler.getUniqueId()));
        verborgen.clear();
        kaempfe.clear();
    }

    private void zeige(Player spieler, Set<Entity> versteckt) {
        if (versteckt == null) return;
        for (Entity wesen : versteckt) spieler.showEntity(plugin, wesen);
    }

    int beobachteteSpieler() {
        return verborgen.size();
    }

    int verborgeneWesen() {
        int n = 0;
        for (Set<Entity> versteckt : verborgen.values()) n += versteckt.size();
        return n;
    }
}
