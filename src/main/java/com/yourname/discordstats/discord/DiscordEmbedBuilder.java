/*
 * Static helpers that turn the maps and lists the stats managers return into Discord embeds, one
 * per slash command. Every field is read by key through safe, so a missing key shows as N/A
 * instead of failing. The nested values, the tps map and the worlds list, are cast inside try
 * blocks that fall back to defaults. The maps are untyped, so the key names here must match the
 * ones the managers put in.
 */
package com.yourname.discordstats.discord;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Construit les embeds Discord pour chaque commande.
 */
public final class DiscordEmbedBuilder {

    private static final Color COLOR_GREEN  = new Color(0x2ECC71);
    private static final Color COLOR_RED    = new Color(0xE74C3C);
    private static final Color COLOR_BLUE   = new Color(0x3498DB);
    private static final Color COLOR_ORANGE = new Color(0xE67E22);
    private static final Color COLOR_GOLD   = new Color(0xF1C40F);

    /**
     * Private constructor, since the class holds only static methods.
     */
    private DiscordEmbedBuilder() {}

    // -------------------------------------------------------------------------
    // /serveur
    // -------------------------------------------------------------------------

    public static MessageEmbed serverStatus(Map<String, Object> s) {
        double tps1m = getTps1min(s);
        // Three bands for the dot: 19.0 and above is green, 15.0 up to 19.0 is yellow, and below
        // 15.0 is red; for example, 17.5 gives yellow.
        String tpsEmoji = tps1m >= 19.0 ? "🟢" : tps1m >= 15.0 ? "🟡" : "🔴";
        // The colour uses its own threshold of 18.0, so at 18.5 the dot is yellow while the embed
        // is green, and anything below 18.0 turns the embed orange.
        Color color = tps1m >= 18.0 ? COLOR_GREEN : COLOR_ORANGE;

        EmbedBuilder eb = new EmbedBuilder()
                .setColor(color)
                .setTitle("🖥️ État du Serveur Minecraft")
                .setDescription("**" + safe(s, "name") + "** • Minecraft " + safe(s, "minecraftVersion"))
                .setTimestamp(Instant.now())
                .setFooter("DiscordStats • Plugin Folia");

        eb.addField("👥 Joueurs", "`" + safe(s, "playersOnline") + " / " + safe(s, "playersMax") + "`", true);
        // The 1-minute value is printed as a raw double, so a value like 19.873 shows all its
        // digits; both values show 20.0 when the map holds no usable tps data.
        eb.addField(tpsEmoji + " TPS", "`" + tps1m + "` (1min)  `" + getTps5min(s) + "` (5min)", true);
        eb.addField("⏱️ Uptime", "`" + safe(s, "uptime") + "`", true);
        eb.addField("💾 Mémoire",
                "`" + safe(s, "memoryUsedMB") + " Mo / " + safe(s, "memoryTotalMB") + " Mo (" + safe(s, "memoryPercent") + "%)`",
                false);
        eb.addField("🌍 Mondes", buildWorldLines(s), false);

        return eb.build();
    }

    // -------------------------------------------------------------------------
    // /joueurs
    // -------------------------------------------------------------------------

    public static MessageEmbed playerList(List<Map<String, Object>> players) {
        EmbedBuilder eb = new EmbedBuilder()
                .setColor(COLOR_BLUE)
                .setTitle("👥 Joueurs en ligne — " + players.size())
                .setTimestamp(Instant.now());

        // An empty list gets placeholder text, while the title still shows the count 0.
        if (players.isEmpty()) {
            eb.setDescription("*Aucun joueur connecté en ce moment.*");
        } else {
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> p : players) {
                // Each player gives one line of bold name, world, game mode and ping in ms, with
                // N/A for any missing key.
                sb.append("• **").append(safe(p, "name")).append("**")
                        .append(" — ").append(safe(p, "world"))
                        .append(" | ").append(safe(p, "gameMode"))
                        .append(" | Ping : ").append(safe(p, "ping")).append(" ms\n");
            }
            // trim drops the trailing newline from the last line. A list past Discord's limit is cut
            // after the last whole line that fits.
            String description = sb.toString().trim();
            if (description.length() > MessageEmbed.DESCRIPTION_MAX_LENGTH) {
                // lastIndexOf searches backwards from the limit, and substring stops before the
                // newline it finds, so that newline and the partial line after it are both
                // dropped.
                description = description.substring(0, description.lastIndexOf('\n', MessageEmbed.DESCRIPTION_MAX_LENGTH));
            }
            eb.setDescription(description);
        }

        return eb.build();
    }

    // -------------------------------------------------------------------------
    // /stats
    // -------------------------------------------------------------------------

    public static MessageEmbed playerStats(Map<String, Object> s) {
        // Boolean.TRUE.equals treats a missing or non-boolean online value as offline.
        boolean online = Boolean.TRUE.equals(s.get("online"));
        Color color = online ? COLOR_GOLD : COLOR_RED;
        String status = online ? "🟢 En ligne" : "🔴 Hors ligne";

        EmbedBuilder eb = new EmbedBuilder()
                .setColor(color)
                .setTitle("⚔️ Statistiques de " + safe(s, "name"))
                .setDescription(status)
                .setTimestamp(Instant.now())
                .setFooter("UUID : " + safe(s, "uuid"));

        // Ligne principale
        eb.addField("💀 Morts", "`" + safe(s, "deaths") + "`", true);
        eb.addField("🗡️ Kills joueurs", "`" + safe(s, "playerKills") + "`", true);
        eb.addField("🐛 Kills mobs", "`" + safe(s, "mobKills") + "`", true);
        eb.addField("⏱️ Temps joué", "`" + safe(s, "timePlayed") + "`", true);

        // Live fields such as health, food and position appear only for online players; offline
        // players get the last-seen date instead.
        if (online) {
            eb.addField("❤️ Vie", "`" + safe(s, "health") + " / " + safe(s, "maxHealth") + "`", true);
            eb.addField("🍗 Faim", "`" + safe(s, "foodLevel") + " / 20`", true);
            eb.addField("⭐ Niveau XP", "`" + safe(s, "level") + "`", true);
            eb.addField("🗺️ Monde", "`" + safe(s, "world") + "`", true);
            eb.addField("📍 Position", "`" + safe(s, "location") + "`", true);
            eb.addField("🎮 Mode", "`" + safe(s, "gameMode") + "`", true);

            Object dist = s.get("distanceWalkedM");
            // Rounds to whole metres, so 1234.6 becomes 1235 m; a missing or non-numeric value
            // shows N/A.
            String distStr = dist instanceof Number ? (Math.round(((Number) dist).doubleValue()) + " m") : "N/A";
            eb.addField("🚶 Distance", "`" + distStr + "`", true);

        } else {
            Object lastSeen = s.get("lastSeen");
            // lastSeen is read as epoch milliseconds; when it is absent or not a number, the field
            // is left out rather than shown as N/A.
            if (lastSeen instanceof Number) {
                long ms = ((Number) lastSeen).longValue();
                // The date is formatted in the JVM's default time zone.
                String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(ms));
                eb.addField("📅 Dernière connexion", "`" + date + "`", true);
            }
        }

        return eb.build();
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static String safe(Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Any non-null value is printed with toString, so numbers keep Java's formatting, such as
        // 20.0 for a double.
        return val != null ? val.toString() : "N/A";
    }

    @SuppressWarnings("unchecked")
    private static double getTps1min(Map<String, Object> s) {
        try {
            Map<String, Object> tps = (Map<String, Object>) s.get("tps");
            if (tps == null) return 20.0;
            Object v = tps.get("1min");
            return v instanceof Number ? ((Number) v).doubleValue() : 20.0;
        } catch (Exception e) {
            return 20.0;
        }
    }

    @SuppressWarnings("unchecked")
    private static double getTps5min(Map<String, Object> s) {
        try {
            Map<String, Object> tps = (Map<String, Object>) s.get("tps");
            if (tps == null) return 20.0;
            Object v = tps.get("5min");
            return v instanceof Number ? ((Number) v).doubleValue() : 20.0;
        } catch (Exception e) {
            return 20.0;
        }
    }

    @SuppressWarnings("unchecked")
    private static String buildWorldLines(Map<String, Object> s) {
        try {
            List<Map<String, Object>> worlds = (List<Map<String, Object>>) s.get("worlds");
            if (worlds == null || worlds.isEmpty()) return "*Aucun monde chargé*";

            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> w : worlds) {
                sb.append("**").append(safe(w, "name")).append("** (")
                        .append(safe(w, "environment"))
                        .append(") — ")
                        .append(safe(w, "entities")).append(" entités • ")
                        .append(safe(w, "weather")).append("\n");
            }
            return sb.toString().trim();

        } catch (Exception e) {
            return "N/A";
        }
    }
}
