/*
 * Runs the whole plugin end to end: JavaPlugin.enable loads it from plugin.yml with a
 * StandInServer given stubs/state.yml, and its bot logs in to a DiscordStandIn. A single setup
 * edits the generated config.yml and reloads twice, first with a bad token and then with the right
 * one. Every test therefore finds a connected bot with its guild commands registered. State is
 * static and shared, so a test that edits config.yml puts it back.
 */
package com.yourname.discordstats;

import com.yourname.discordstats.discord.DiscordEmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DiscordStandIn;
import standin.StandInServer;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Le plugin chargé comme le fait le serveur (stand-in Folia), son bot connecté au stand-in Discord.
 */
class DiscordStatsPluginTest {

    /**
     * BOT_ID has to match the bot id that DiscordStandIn answers with, since the registration path
     * is checked against it.
     */
    private static final String TOKEN = "jeton-de-test", GUILD = "123456789012345678", BOT_ID = "1100000000000000001";
    /**
     * This is kept in a static field because LogManager holds loggers only weakly, and a collected
     * logger would take the handler with it.
     */
    private static final Logger LOGGER = Logger.getLogger("DiscordStats");
    private static final List<String> logs = new CopyOnWriteArrayList<>(), messages = new CopyOnWriteArrayList<>();
    private static DiscordStandIn discord;
    private static DiscordStatsPlugin plugin;
    private static Path config;
    private static String registered;

    @BeforeAll
    static void enableThenReloadWithEditedConfig(@TempDir File plugins) throws Exception {
        // The handler catches everything the plugin logs, because JavaPlugin.enable names the
        // plugin's logger after plugin.yml's name. Only the raw message text is kept.
        LOGGER.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logs.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        discord = new DiscordStandIn(TOKEN, GUILD);
        // onEnable runs here with the bundled config.yml, whose placeholder token gives the 'Token
        // Discord non configuré' log that the first test checks.
        plugin = (DiscordStatsPlugin) JavaPlugin.enable(new StandInServer(Path.of("stubs/state.yml")),
                DiscordStatsPluginTest.class.getClassLoader(), plugins);
        config = plugins.toPath().resolve("DiscordStats/config.yml");

        edit("VOTRE_TOKEN_DISCORD_ICI", "mauvais-jeton");
        edit("VOTRE_GUILD_ID_ICI", GUILD);
        edit("max-players: 0", "max-players: 50");
        dstats("reload");
        // Waiting for the failure keeps the second reload from overtaking the first bot's login
        // attempt.
        awaitLog("Erreur lors du démarrage du bot Discord");
        edit("mauvais-jeton", TOKEN);
        dstats("reload");
        // The PUT of the guild commands only comes after a successful login, so it shows that the
        // right token was taken.
        registered = awaitRequest(".*/commands .*");
        awaitLog("Commandes Discord enregistrées sur le guild");
    }

    @AfterAll
    static void disable() throws Exception {
        plugin.onDisable();
        discord.close();
    }

    private static void edit(String from, String to) throws Exception {
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    private static void dstats(String... args) {
        plugin.getCommand("dstats").execute(messages::add, "dstats", args);
    }

    private static void awaitLog(String start) throws InterruptedException {
        for (int i = 0; i < 100 && logs.stream().noneMatch(line -> line.startsWith(start)); i++) Thread.sleep(100);
        assertTrue(logs.stream().anyMatch(line -> line.startsWith(start)), start);
    }

    private static String awaitRequest(String regex) throws InterruptedException {
        // Requests that do not match are taken off the queue and dropped, and 10 s without any
        // request ends in fail.
        for (String line; (line = discord.received.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.matches(regex)) return line;
        }
        return fail(regex);
    }

    /** La réponse du bot : le message différé modifié, ou la réponse éphémère. */
    private static String ask(String command) throws Exception {
        discord.received.clear();
        discord.interact(command);
        return awaitRequest(".*(@original|\"flags\":64).*");
    }

    @Test
    void reloadPicksUpTheEditedConfigAndRegistersTheGuildCommands() {
        assertTrue(logs.contains("Token Discord non configuré dans config.yml !"));
        assertTrue(logs.contains("Bot Discord connecté en tant que : DiscordStats"));
        // Both setup reloads reply, including the one whose bot failed to log in.
        assertEquals(2, messages.stream().filter(message -> message.contains("rechargé")).count());
        assertTrue(registered.startsWith("PUT applications/" + BOT_ID + "/guilds/" + GUILD + "/commands"));
        // Checks the order serveur, joueurs, stats, and that stats has a required option named
        // joueur; [^]]* keeps the match inside one options array.
        assertTrue(registered.matches(".*\"serveur\".*\"joueurs\".*\"stats\",\"options\":\\[\\{[^]]*\"joueur\"[^]]*\"required\":true.*"));
    }

    @Test
    void dstatsWithoutReloadAnswersTheUsage() {
        dstats();
        dstats("autre");
        // Both calls make onCommand return false, so PluginCommand sends the plugin.yml usage with
        // <command> replaced by the label.
        assertEquals(List.of("/dstats reload", "/dstats reload"), messages.subList(messages.size() - 2, messages.size()));
    }

    @Test
    void serveurShowsTheServerState() throws Exception {
        String answer = ask("/serveur");
        assertTrue(answer.contains("Minecraft 1.21.4") && answer.contains("`2 / 50`") && answer.contains("`19.87` (1min)  `18.42` (5min)"));
        assertTrue(answer.contains("**world_nether** (NETHER) — 38 entités"));
    }

    @Test
    void maxPlayersZeroFallsBackToTheServerLimit() throws Exception {
        // Only the config is reloaded here, not the bot. Restoring 50 keeps the `2 / 50` that
        // serveurShowsTheServerState expects.
        edit("max-players: 50", "max-players: 0");
        plugin.getPluginConfig().load();
        assertEquals(20, plugin.getServerStatusManager().getServerStatus().get("playersMax"));
        edit("max-players: 0", "max-players: 50");
        plugin.getPluginConfig().load();
    }

    @Test
    void joueursListsTheOnlinePlayers() throws Exception {
        // The answer is the raw request JSON, so the newline between players appears as a
        // backslash-n escape.
        assertTrue(ask("/joueurs").contains("• **Steve** — world | SURVIVAL | Ping : 42 ms\\n• **Alex** — world_nether | CREATIVE | Ping : 87 ms"));
        Map<String, Object> player = Map.of("name", "Joueur_au_nom_long", "world", "world_the_end", "gameMode", "SURVIVAL", "ping", 120);
        // Eighty lines of about 67 characters each go well past the description limit, so
        // playerList must cut the list and still end on a complete line.
        String list = DiscordEmbedBuilder.playerList(Collections.nCopies(80, player)).getDescription();
        assertTrue(list.length() <= MessageEmbed.DESCRIPTION_MAX_LENGTH && list.endsWith("Ping : 120 ms"));
    }

    @Test
    void statsAnswersForOnlineOfflineUnknownAndMissingPlayers() throws Exception {
        String steve = ask("/stats joueur:steve");
        assertTrue(steve.contains("Statistiques de Steve") && steve.contains(" En ligne"));
        assertTrue(steve.contains("`120, 64, -36`") && steve.contains("`23457 m`") && steve.contains("`0j 21h 0min`"));

        String notch = ask("/stats joueur:Notch");
        assertTrue(notch.contains(" Hors ligne") && notch.contains("Dernière connexion"));
        assertTrue(ask("/stats joueur:Herobrine").contains("Joueur **Herobrine** introuvable"));
        assertTrue(ask("/stats").contains("Nom de joueur invalide"));
    }

    @Test
    void tpsEmojiAndColourUseTheirOwnCutOffs() {
        // At 18.5 the emoji is already yellow while the colour is still green, so the emoji and
        // the colour use separate thresholds.
        assertTps(18.5, "🟡", 0x2ECC71);
        assertTps(17.9, "🟡", 0xE67E22);
        assertTps(14.9, "🔴", 0xE67E22);
    }

    private static void assertTps(double tps, String emoji, int colour) {
        // A map holding only tps is enough, so serverStatus must cope without the other keys;
        // field 1 is the TPS one.
        MessageEmbed embed = DiscordEmbedBuilder.serverStatus(Map.of("tps", Map.of("1min", tps)));
        assertEquals(emoji + " TPS", embed.getFields().get(1).getName());
        assertEquals(new Color(colour), embed.getColor());
    }
}
