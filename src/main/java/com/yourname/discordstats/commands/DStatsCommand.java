/*
 * Reloads config.yml and restarts the Discord bot on /dstats reload; any other arguments return
 * false, so the usage is shown instead.
 */
package com.yourname.discordstats.commands;

import com.yourname.discordstats.DiscordStatsPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Commande /dstats reload — recharge config.yml et redémarre le bot Discord.
 */
public class DStatsCommand implements CommandExecutor {

    private final DiscordStatsPlugin plugin;

    public DStatsCommand(DiscordStatsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // false : le serveur renvoie l'usage déclaré dans plugin.yml
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;

        // The config must be loaded before start() so that the bot reads the edited token and
        // guild. A login failure does not stop the reply below, as the bad-token reload in the
        // test shows.
        plugin.getPluginConfig().load();
        plugin.getDiscordBot().stop();
        plugin.getDiscordBot().start();
        sender.sendMessage("DiscordStats rechargé : configuration relue, bot Discord redémarré.");
        return true;
    }
}
