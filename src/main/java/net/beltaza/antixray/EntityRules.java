/*
 * Decides from three config flags whether an entity may be hidden from one observing player. The
 * flags are read once in the constructor. darfVerbergen first rules out players, the observer's
 * vehicle and passengers, the observer's own tamed animals, named entities and several entity
 * kinds, and only then maps hostile, water and animal entities to their flag. irgendetwasAn
 * reports whether any flag is on at all.
 */
package net.beltaza.antixray;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WaterMob;

/**
 * Welche Wesen vor einem Beobachter verborgen werden duerfen.
 *
 * <p>Standard ist {@code hostile: true}, {@code animals: false}, {@code water: false}.
 */
final class EntityRules {

    private final boolean hostile;
    private final boolean animals;
    private final boolean water;

    EntityRules(ConfigurationSection wesen) {
        // Without a section, hostile defaults to true and the other two to false; with a section,
        // missing keys take the same defaults.
        this.hostile = wesen == null || wesen.getBoolean("hostile", true);
        this.animals = wesen != null && wesen.getBoolean("animals", false);
        this.water = wesen != null && wesen.getBoolean("water", false);
    }

    /** Trifft zu, wenn {@code wesen} für {@code beobachter} verbergbar ist. */
    boolean darfVerbergen(Entity wesen, Player beobachter) {
        if (wesen instanceof Player) return false;
        // Das eigene Reittier bzw. der eigene Mitreisende bleibt sichtbar.
        if (wesen.equals(beobachter.getVehicle()) || beobachter.getPassengers().contains(wesen))
            return false;
        // Eigene gezähmte Wesen, benannte Wesen, Gegenstände, Anzeigen, Rüstungsständer und
        // Interaktionswesen bleiben sichtbar.
        if (wesen instanceof Tameable zahm) {
            // Only a tamed entity owned by this observer stays visible here; those of other
            // owners, or with no owner, fall through to the checks below.
            if (zahm.getOwner() != null
                    && zahm.getOwner().getUniqueId().equals(beobachter.getUniqueId()))
                return false;
        }
        // Any custom name keeps the entity visible, even on a hostile mob.
        if (wesen.getCustomName() != null) return false;
        if (wesen instanceof Item) return false;
        // Interaction entities are matched by the type's name rather than by class.
        if (wesen instanceof Display
                || wesen instanceof ArmorStand
                || wesen.getType().name().equals("INTERACTION")) return false;
        // Aufgehängte Wesen, Fahrzeuge und Geschosse bleiben sichtbar.
        if (wesen instanceof Hanging || wesen instanceof Vehicle)
            return false;
        if (wesen instanceof Projectile) return false;
        // Dorfbewohner und Händler bleiben sichtbar.
        if (wesen instanceof AbstractVillager) return false;
        // Enderkristalle bleiben sichtbar.
        if (wesen instanceof EnderCrystal) return false;
        // Order matters: every exclusion above wins over these flags, and a type that is both
        // Enemy and WaterMob follows hostile, not water.
        if (wesen instanceof Enemy) return hostile;
        if (wesen instanceof WaterMob) return water;
        if (wesen instanceof Animals) return animals;
        // Alles Weitere bleibt sichtbar.
        return false;
    }

    /** Prüft, ob überhaupt eine Art von Wesen verborgen werden darf. */
    boolean irgendetwasAn() {
        // False when all three flags are off, e.g. a section with hostile: false and no other
        // keys.
        return hostile || animals || water;
    }
}
