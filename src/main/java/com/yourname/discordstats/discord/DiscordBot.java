/*
 * Connects a JDA bot to Discord on a background daemon thread and registers three slash commands:
 * serveur, joueurs and stats, which SlashCommandListener handles. start checks the token first,
 * then the thread builds the client, waits for the gateway, registers the commands and logs the
 * bot's name. Failures are only logged, so the plugin keeps running without Discord. The jda field
 * is shared: the bot thread writes it, and the server thread reads and clears it in stop.
 */
package com.yourname.discordstats.discord;

import com.yourname.discordstats.DiscordStatsPlugin;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.requests.GatewayIntent;

/**
 * Gère le cycle de vie du bot Discord (JDA).
 * Tourne dans un thread séparé pour ne pas bloquer le thread principal Folia.
 * Les commandes slash sont enregistrées automatiquement au démarrage.
 */
public class DiscordBot {

    private final DiscordStatsPlugin plugin;
    /**
     * volatile so the server thread calling stop sees the instance assigned on the bot thread; it
     * is null before a connection and after stop.
     */
    private volatile JDA jda;

    public DiscordBot(DiscordStatsPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        String token = plugin.getPluginConfig().getDiscordToken();
        String guildId = plugin.getPluginConfig().getGuildId();

        // A blank token or the unedited placeholder from the default config aborts startup before
        // any thread is created, so jda stays null and stop does nothing.
        if (token == null || token.isBlank() || token.equals("VOTRE_TOKEN_DISCORD_ICI")) {
            plugin.getLogger().severe("Token Discord non configuré dans config.yml !");
            plugin.getLogger().severe("→ Renseignez discord.token et discord.guild-id puis faites /dstats reload");
            return;
        }

        Thread botThread = new Thread(() -> {
            try {
                jda = JDABuilder.createLight(token, GatewayIntent.GUILD_MESSAGES)
                        .setActivity(Activity.watching("le serveur Minecraft"))
                        .addEventListeners(new SlashCommandListener(plugin))
                        .build();

                // Blocks this thread until the gateway connection is ready, so the guild lookup in
                // registerSlashCommands runs against a loaded guild cache.
                jda.awaitReady();

                // Enregistrement des slash commands sur le guild configuré
                registerSlashCommands(guildId);

                plugin.getLogger().info("Bot Discord connecté en tant que : " + jda.getSelfUser().getName());

            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not swallowed.
                Thread.currentThread().interrupt();
                plugin.getLogger().warning("Démarrage du bot Discord interrompu.");
            } catch (Exception e) {
                plugin.getLogger().severe("Erreur lors du démarrage du bot Discord : " + e.getMessage());
            }
        }, "DiscordStats-Bot");

        // As a daemon thread it does not keep the JVM alive at shutdown.
        botThread.setDaemon(true);
        botThread.start();
    }

    public void stop() {
        if (jda != null) {
            jda.shutdown();
            plugin.getLogger().info("Bot Discord déconnecté.");
            // Clearing the reference makes a second stop call do nothing.
            jda = null;
        }
    }

    // -------------------------------------------------------------------------
    // Enregistrement des commandes slash
    // -------------------------------------------------------------------------

    /**
     * Enregistre les slash commands auprès de Discord.
     * Si guildId est fourni : commandes enregistrées sur ce serveur.
     * Si guildId est absent : commandes globales.
     */
    private void registerSlashCommands(String guildId) {
        // A missing guild id, or the unedited placeholder, falls back to global registration,
        // whose outcome is queued without a success or error log.
        if (guildId == null || guildId.isBlank() || guildId.equals("VOTRE_GUILD_ID_ICI")) {
            plugin.getLogger().warning("guild-id non configuré — commandes enregistrées globalement (délai ~1h).");
            jda.updateCommands()
                    .addCommands(
                            buildServerCommand(),
                            buildPlayersCommand(),
                            buildStatsCommand()
                    )
                    .queue();
            return;
        }

        Guild guild = jda.getGuildById(guildId);
        // An id the bot cannot see skips registration entirely, so no commands are registered on
        // that run.
        if (guild == null) {
            plugin.getLogger().warning("Guild Discord introuvable avec l'ID : " + guildId);
            return;
        }

        guild.updateCommands()
                .addCommands(
                        buildServerCommand(),
                        buildPlayersCommand(),
                        buildStatsCommand()
                )
                .queue(
                        ok -> plugin.getLogger().info("Commandes Discord enregistrées sur le guild " + guild.getName()),
                        err -> plugin.getLogger().warning("Erreur enregistrement commandes : " + err.getMessage())
                );
    }

    private static SlashCommandData buildServerCommand() {
        return Commands.slash("serveur", "Affiche l'état actuel du serveur Minecraft");
    }

    private static SlashCommandData buildPlayersCommand() {
        return Commands.slash("joueurs", "Liste les joueurs connectés au serveur");
    }

    private static SlashCommandData buildStatsCommand() {
        // The joueur option is marked required (true), and the listener still rejects a blank
        // value.
        return Commands.slash("stats", "Statistiques d'un joueur Minecraft")
                .addOption(OptionType.STRING, "joueur", "Nom exact du joueur Minecraft", true);
    }
}
