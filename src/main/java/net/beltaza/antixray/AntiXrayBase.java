/*
 * Supplies the enable/disable lifecycle and message sending that the plugin builds on. onEnable
 * loads settings.yml and then runs the subclass's start. Any exception from start is logged with a
 * hint to the settings file, and the plugin disables itself. onDisable only delegates to stop.
 */
package net.beltaza.antixray;

import java.util.Map;

import net.beltaza.antixray.lib.SKModule;
import net.beltaza.antixray.lib.config.ConfigFile;
import net.beltaza.antixray.lib.platform.Startup;
import net.beltaza.antixray.lib.text.Text;

import org.bukkit.command.CommandSender;

public abstract class AntiXrayBase extends SKModule {

    private ConfigFile config;

    protected abstract void start() throws Exception;

    protected void stop() {
        // no-op
    }

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true);

        try {
            start();
            // Reached only when start returned without throwing.
            Startup.melde(this);
        } catch (Exception error) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            error.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    public void tell(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = config.yaml().getString("messages." + key, "");
        // A missing or empty messages.<key> entry sends nothing, so a message can be switched off
        // by blanking it in settings.yml; the prefix is added only to a non-empty text.
        if (text == null || text.isEmpty()) return;
        text = config.yaml().getString("prefix", "") + text;
        sender.sendMessage(Text.chat(Text.apply(text, placeholders)));
    }

    public void tell(CommandSender sender, String key) {
        tell(sender, key, Map.of());
    }
}
