// Stand-in for the Bukkit API (stubs/, never shipped): an entity with a place, a name, rides and the host actions hit and die.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;

public class Entity {
    private final EntityType type;
    private final UUID id;
    private Location location;
    private String customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType type, Location at) {
        this(type, at, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location at, UUID id) {
        this.type = type;
        this.id = id;
        this.location = at;
    }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return new Location(getWorld(), location.getX(), location.getY(), location.getZ()); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean addPassenger(Entity passenger) {
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }

    public boolean teleport(Location to) {
        location = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ());
        return true;
    }

    /** Entities whose place lies within the box of these half sizes around this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity other : getWorld().getEntities()) {
            Location at = other.location;
            if (other != this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(other);
            }
        }
        return near;
    }

    /** Host action: this entity hits {@code victim}. */
    public void hit(Entity victim) {
        Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(this, victim));
    }

    /** Host action: this entity dies and leaves its world. */
    public void die() {
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
        getWorld().remove(this);
    }
}
