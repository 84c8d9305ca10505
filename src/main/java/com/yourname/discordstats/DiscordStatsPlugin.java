/*
 * Entry point of the Bukkit/Folia plugin. onEnable loads config.yml, creates the two stats
 * managers, starts the Discord bot and binds the dstats command, and onDisable shuts the bot down.
 * The order matters: the bot reads the token and guild id through getPluginConfig, and its
 * listener reaches the managers through the getters, so the config and the managers must exist
 * before start runs. The getters hand out the single instances that every component shares.
 */
package com.yourname.discordstats;

import com.yourname.discordstats.commands.DStatsCommand;
import com.yourname.discordstats.config.PluginConfig;
import com.yourname.discordstats.discord.DiscordBot;
import com.yourname.discordstats.minecraft.PlayerStatsManager;
import com.yourname.discordstats.minecraft.ServerStatusManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin DiscordStats — Point d'entrée principal
 */
public class DiscordStatsPlugin extends JavaPlugin {

    private PluginConfig pluginConfig;
    private PlayerStatsManager playerStatsManager;
    private ServerStatusManager serverStatusManager;
    private DiscordBot discordBot;

    @Override
    public void onEnable() {
        getLogger().info("=================================");
        getLogger().info("  DiscordStats Plugin - Folia    ");
        getLogger().info("=================================");

        // 1. Charger la configuration
        this.pluginConfig = new PluginConfig(this);
        pluginConfig.load();

        // 2. Initialiser les managers
        this.playerStatsManager = new PlayerStatsManager(this);
        this.serverStatusManager = new ServerStatusManager(this);

        // 3. Démarrer le bot Discord dans un thread dédié
        this.discordBot = new DiscordBot(this);
        discordBot.start();

        // 4. Enregistrer la commande /dstats
        PluginCommand cmd = getCommand("dstats");
        // getCommand returns null when plugin.yml declares no dstats command; the plugin still
        // enables, just without the in-game command.
        if (cmd != null) {
            cmd.setExecutor(new DStatsCommand(this));
        } else {
            getLogger().severe("Commande 'dstats' manquante dans plugin.yml !");
        }

        getLogger().info("Plugin activé.");
    }

    @Override
    public void onDisable() {
        // discordBot is null if onEnable stopped before step 3, and stop itself does nothing when
        // the bot never connected.
        if (discordBot != null) discordBot.stop();
        getLogger().info("Plugin désactivé.");
    }

    public PluginConfig getPluginConfig() { return pluginConfig; }
    public PlayerStatsManager getPlayerStatsManager() { return playerStatsManager; }
    public ServerStatusManager getServerStatusManager() { return serverStatusManager; }
    public DiscordBot getDiscordBot() { return discordBot; }
}
