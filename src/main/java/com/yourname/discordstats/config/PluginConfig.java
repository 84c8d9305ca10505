/*
 * Thin wrapper over the plugin's config.yml. load must run before the getters, and each getter
 * reads the live Bukkit configuration, falling back to a default when the key is missing.
 */
package com.yourname.discordstats.config;

import com.yourname.discordstats.DiscordStatsPlugin;

/**
 * Gestion de la configuration du plugin via config.yml
 */
public class PluginConfig {

    private final DiscordStatsPlugin plugin;

    public PluginConfig(DiscordStatsPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // saveDefaultConfig writes the bundled config.yml only when no file exists, and
        // reloadConfig then reads the file on disk so edits made there take effect.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        plugin.getLogger().info("Configuration chargée.");
    }

    public String getDiscordToken() {
        return plugin.getConfig().getString("discord.token", "");
    }

    public String getGuildId() {
        return plugin.getConfig().getString("discord.guild-id", "");
    }

    public String getServerDisplayName() {
        return plugin.getConfig().getString("server.display-name", "Serveur Minecraft");
    }

    public int getMaxPlayers() {
        return plugin.getConfig().getInt("server.max-players", 0);
    }
}
