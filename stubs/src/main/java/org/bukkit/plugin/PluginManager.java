// Stand-in for the Bukkit API (stubs/, never shipped): loads plugins through their plugin.yml, enables them and hands events to @EventHandler methods by priority.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Host action: loads a plugin jar (or classes folder) through its plugin.yml; not yet enabled. */
    public JavaPlugin loadPlugin(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration yml;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getConstructor().newInstance();
        install(plugin, new PluginDescriptionFile(yml.getString("name"), yml.getString("version")));
        ConfigurationSection section = yml.getConfigurationSection("commands");
        for (String name : section == null ? Set.<String>of() : section.getKeys(false)) {
            commands.put(name, new PluginCommand(name, plugin));
        }
        return plugin;
    }

    /** Host action: puts a plugin object in place under its description (e.g. the stand-in PlaceholderAPI). */
    public JavaPlugin install(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description, new File(server.getFolder(), "plugins/" + description.getName()));
        plugins.put(description.getName(), plugin);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }
    /**
     * Disabling here only clears the enabled state and calls onDisable, while Bukkit also
     * unregisters the plugin's listeners and cancels its scheduled tasks.
     */
    public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }

    /**
     * The plugin argument is ignored here, while Bukkit refuses to register listeners for a plugin
     * that is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, handler.priority(), handler.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.ignoreCancelled() && event.isCancelled()) continue;
            // A handler's exception reaches the caller of callEvent here and stops the remaining
            // handlers; Bukkit logs it and goes on to the next handler.
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException error) {
                throw new IllegalStateException("Handler " + handler.method() + " failed", error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
