// Stand-in for the Bukkit API (stubs/, never shipped): a kind of entity, told apart with instanceof.
package org.bukkit.entity;

public interface Vehicle {
}
