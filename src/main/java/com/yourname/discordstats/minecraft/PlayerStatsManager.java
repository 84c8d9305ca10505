/*
 * Turns player data into plain maps that DiscordEmbedBuilder formats for /joueurs and /stats.
 * getOnlinePlayers gives one map per connected player. getPlayerStats looks a name up among online
 * players first, then among cached offline ones. It fills in the statistics both kinds share, and
 * adds live fields such as health and position only when the player is online.
 */
package com.yourname.discordstats.minecraft;

import com.yourname.discordstats.DiscordStatsPlugin;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Données des joueurs pour /joueurs et /stats. À appeler depuis la région globale.
 */
public class PlayerStatsManager {

    private final DiscordStatsPlugin plugin;

    public PlayerStatsManager(DiscordStatsPlugin plugin) {
        this.plugin = plugin;
    }

    public List<Map<String, Object>> getOnlinePlayers() {
        List<Map<String, Object>> players = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Each map becomes one /joueurs line, '• **name** — world | gameMode | Ping : ping
            // ms', in the order the server lists its players.
            players.add(Map.of(
                    "name", player.getName(),
                    "world", player.getWorld().getName(),
                    "gameMode", player.getGameMode().name(),
                    "ping", player.getPing()));
        }
        return players;
    }

    /**
     * Retourne null si aucun joueur de ce nom n'a jamais rejoint le serveur.
     * Les clés sont celles que lit DiscordEmbedBuilder.playerStats.
     */
    public Map<String, Object> getPlayerStats(String name) {
        // getPlayerExact ignores case, so 'steve' finds Steve, and getName then gives the stored
        // spelling.
        Player online = plugin.getServer().getPlayerExact(name);
        // getOfflinePlayerIfCached gives null for a name the server has never seen, rather than
        // creating a profile.
        OfflinePlayer player = online != null ? online : plugin.getServer().getOfflinePlayerIfCached(name);
        if (player == null) return null;

        Map<String, Object> stats = new HashMap<>();
        stats.put("name", player.getName());
        stats.put("uuid", player.getUniqueId().toString());
        stats.put("online", online != null);
        // The tick count is divided as an int, so leftover ticks are dropped: 1 512 000 ticks give
        // 75 600 s, shown as 0j 21h 0min.
        stats.put("deaths", player.getStatistic(Statistic.DEATHS));
        stats.put("playerKills", player.getStatistic(Statistic.PLAYER_KILLS));
        stats.put("mobKills", player.getStatistic(Statistic.MOB_KILLS));
        // PLAY_ONE_MINUTE compte des ticks (20 par seconde)
        stats.put("timePlayed", ServerStatusManager.formatDuration(player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20));

        if (online != null) {
            Location location = online.getLocation();
            stats.put("health", online.getHealth());
            stats.put("maxHealth", online.getMaxHealth());
            stats.put("foodLevel", online.getFoodLevel());
            stats.put("level", online.getLevel());
            stats.put("world", online.getWorld().getName());
            // Block coordinates are floored, so x = -35.5 gives -36, not the -35 that an int cast
            // would give.
            stats.put("location", location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
            stats.put("gameMode", online.getGameMode().name());
            // WALK_ONE_CM compte des centimètres
            stats.put("distanceWalkedM", online.getStatistic(Statistic.WALK_ONE_CM) / 100.0);
        } else {
            stats.put("lastSeen", player.getLastSeen());
        }
        return stats;
    }
}
