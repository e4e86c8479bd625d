/*
 * Runs work on the right thread: on Folia the region, entity and global schedulers (looked up by
 * reflection, so the plugin also loads on servers without them), elsewhere the Bukkit scheduler on
 * the main thread.
 */
package net.beltaza.antixray.lib.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler {

    /** Eine geplante, wiederkehrende Aufgabe. */
    public interface Task {
        void cancel();
    }

    private static final String FOLIA_PAKET = "io.papermc.paper.threadedregions.scheduler.";
    private static final boolean FOLIA = sucheFolia();

    private Scheduler() {
    }

    private static boolean sucheFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Auf dem Thread der Region, der {@code ort} gehoert. */
    public static void atLocation(Plugin plugin, Location ort, Runnable aufgabe) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, aufgabe);
            return;
        }
        Object regionen = rufe(Bukkit.getServer(), "org.bukkit.Server", "getRegionScheduler");
        rufe(regionen, FOLIA_PAKET + "RegionScheduler", "execute", plugin, ort, aufgabe);
    }

    /** Auf dem Thread des Wesens. */
    public static void atEntity(Plugin plugin, Entity wesen, Runnable aufgabe) {
        later(plugin, wesen, aufgabe, 0);
    }

    /** Nach {@code ticks} Ticks auf dem Thread des Wesens. */
    public static void later(Plugin plugin, Entity wesen, Runnable aufgabe, long ticks) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTaskLater(plugin, aufgabe, ticks);
            return;
        }
        Object plan = rufe(wesen, "org.bukkit.entity.Entity", "getScheduler");
        Consumer<Object> lauf = task -> aufgabe.run();
        if (ticks <= 0) rufe(plan, FOLIA_PAKET + "EntityScheduler", "run", plugin, lauf, null);
        else rufe(plan, FOLIA_PAKET + "EntityScheduler", "runDelayed", plugin, lauf, null, ticks);
    }

    /** Auf dem globalen Thread (Spielerliste, Weltzeit). */
    public static void global(Plugin plugin, Runnable aufgabe) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, aufgabe);
            return;
        }
        rufe(globalerPlan(), FOLIA_PAKET + "GlobalRegionScheduler", "execute", plugin, aufgabe);
    }

    /** Wiederholt {@code aufgabe} alle {@code period} Ticks, zuerst nach {@code delay}; global. */
    public static Task timer(Plugin plugin, Runnable aufgabe, long delay, long period) {
        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, aufgabe, delay, period);
            return task::cancel;
        }
        Consumer<Object> lauf = task -> aufgabe.run();
        // Folia nimmt keine Verzoegerung unter einem Tick an.
        Object task = rufe(globalerPlan(), FOLIA_PAKET + "GlobalRegionScheduler", "runAtFixedRate",
                plugin, lauf, Math.max(1L, delay), period);
        return () -> rufe(task, FOLIA_PAKET + "ScheduledTask", "cancel");
    }

    private static Object globalerPlan() {
        return rufe(Bukkit.getServer(), "org.bukkit.Server", "getGlobalRegionScheduler");
    }

    /** Ruft die Methode {@code name} des Typs {@code typ} mit so vielen Argumenten, wie gegeben. */
    private static Object rufe(Object ziel, String typ, String name, Object... argumente) {
        try {
            for (Method methode : Class.forName(typ).getMethods()) {
                if (methode.getName().equals(name) && methode.getParameterCount() == argumente.length) {
                    return methode.invoke(ziel, argumente);
                }
            }
            throw new NoSuchMethodException(typ + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia scheduler call " + name + " failed", e);
        }
    }
}
