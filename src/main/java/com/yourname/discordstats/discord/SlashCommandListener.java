/*
 * Answers the three Discord slash commands by reading server data on the Folia global region
 * thread and editing a deferred reply with the result. Each handler defers the reply first, then
 * passes a supplier to fetchFromMainThread, whose future completes on the server thread or fails
 * after five seconds. Nothing blocks JDA's event thread while it waits. On success an embed from
 * DiscordEmbedBuilder replaces the deferred reply; on failure a message chosen by formatError
 * does.
 */
package com.yourname.discordstats.discord;

import com.yourname.discordstats.DiscordStatsPlugin;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Écoute les interactions slash Discord.
 * Appelle les managers via GlobalRegionScheduler pour rester Folia-compatible.
 */
public class SlashCommandListener extends ListenerAdapter {

    private static final int TIMEOUT_SECONDS = 5;
    private final DiscordStatsPlugin plugin;

    public SlashCommandListener(DiscordStatsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Unknown command names are left unanswered.
        switch (event.getName()) {
            case "serveur" -> handleServeur(event);
            case "joueurs" -> handleJoueurs(event);
            case "stats"   -> handleStats(event);
            default        -> {} // commande inconnue ignorée
        }
    }

    // -------------------------------------------------------------------------
    // /serveur
    // -------------------------------------------------------------------------
    private void handleServeur(SlashCommandInteractionEvent event) {
        // Deferring acknowledges the interaction right away, because the data arrives
        // asynchronously and can take up to the five-second timeout, longer than Discord waits for
        // a first response.
        event.deferReply().queue();

        fetchFromMainThread(() -> plugin.getServerStatusManager().getServerStatus()).thenAccept(status -> {
            event.getHook().editOriginalEmbeds(DiscordEmbedBuilder.serverStatus(status)).queue();
        }).exceptionally(err -> {
            event.getHook().editOriginal(formatError(err)).queue();
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // /joueurs
    // -------------------------------------------------------------------------
    private void handleJoueurs(SlashCommandInteractionEvent event) {
        event.deferReply().queue();

        fetchFromMainThread(() -> plugin.getPlayerStatsManager().getOnlinePlayers()).thenAccept(players -> {
            event.getHook().editOriginalEmbeds(DiscordEmbedBuilder.playerList(players)).queue();
        }).exceptionally(err -> {
            event.getHook().editOriginal(formatError(err)).queue();
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // /stats <joueur>
    // -------------------------------------------------------------------------
    private void handleStats(SlashCommandInteractionEvent event) {
        // getOption returns null when the option is absent, and a name made only of whitespace
        // becomes empty after trim.
        String playerName = event.getOption("joueur") != null
                ? event.getOption("joueur").getAsString().trim()
                : "";

        if (playerName.isEmpty()) {
            // An invalid name is answered at once and only to the caller (ephemeral), with no
            // defer and no server-thread call.
            event.reply("❌ Nom de joueur invalide.").setEphemeral(true).queue();
            return;
        }

        event.deferReply().queue();

        fetchFromMainThread(() -> plugin.getPlayerStatsManager().getPlayerStats(playerName)).thenAccept(stats -> {
            // A null result from getPlayerStats is shown as an unknown player, not as an error.
            if (stats == null) {
                event.getHook().editOriginal(
                        "❓ Joueur **" + playerName + "** introuvable. A-t-il déjà rejoint le serveur ?"
                ).queue();
            } else {
                event.getHook().editOriginalEmbeds(DiscordEmbedBuilder.playerStats(stats)).queue();
            }
        }).exceptionally(err -> {
            event.getHook().editOriginal(formatError(err)).queue();
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // Exécution sur le thread Folia via GlobalRegionScheduler
    // -------------------------------------------------------------------------

    /**
     * Planifie l'exécution sur le thread de la région globale de Folia,
     * avec un délai maximal de TIMEOUT_SECONDS secondes.
     */
    private <T> CompletableFuture<T> fetchFromMainThread(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();

        // run queues the task on the global region scheduler, and the catch turns an exception
        // thrown by the supplier into a failed future.
        plugin.getServer().getGlobalRegionScheduler().run(plugin, scheduledTask -> {
            try {
                future.complete(task.get());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });

        // orTimeout fails the future with a TimeoutException if the task has not finished within
        // five seconds; a completion that arrives later is ignored.
        return future.orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    // -------------------------------------------------------------------------
    // Gestion des erreurs
    // -------------------------------------------------------------------------
    private String formatError(Throwable err) {
        // exceptionally receives the failure wrapped in a CompletionException, so the
        // TimeoutException from orTimeout shows up as the cause, matched here by its simple class
        // name.
        if (err.getCause() != null &&
            err.getCause().getClass().getSimpleName().equals("TimeoutException")) {
            return "⏳ Le serveur Minecraft est trop occupé pour répondre. Réessayez dans quelques secondes.";
        }
        // Only failures other than timeouts are logged; the user sees a generic message either
        // way.
        plugin.getLogger().warning("Erreur commande Discord : " + err.getMessage());
        return "❌ Erreur interne. Vérifiez les logs du serveur.";
    }
}
