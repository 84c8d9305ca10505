/*
 * Builds the /serveur snapshot as one map. The display name and player limit come from the plugin
 * config; the version, player count and TPS come from the server. It adds JVM uptime, heap use and
 * a small map per world. formatDuration is shared with PlayerStatsManager for the day, hour and
 * minute text.
 */
package com.yourname.discordstats.minecraft;

import com.yourname.discordstats.DiscordStatsPlugin;

import org.bukkit.Server;
import org.bukkit.World;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * État du serveur pour /serveur. À appeler depuis la région globale.
 */
public class ServerStatusManager {

    private final DiscordStatsPlugin plugin;

    public ServerStatusManager(DiscordStatsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Les clés sont celles que lit DiscordEmbedBuilder.serverStatus.
     */
    public Map<String, Object> getServerStatus() {
        Server server = plugin.getServer();
        int maxPlayers = plugin.getPluginConfig().getMaxPlayers();
        Map<String, Object> status = new HashMap<>();
        status.put("name", plugin.getPluginConfig().getServerDisplayName());
        status.put("minecraftVersion", server.getMinecraftVersion());
        status.put("playersOnline", server.getOnlinePlayers().size());
        // 0 dans config.yml : la limite du serveur
        status.put("playersMax", maxPlayers > 0 ? maxPlayers : server.getMaxPlayers());

        // L'embed affiche le double tel quel : arrondi à deux décimales ici
        double[] tps = server.getTPS();
        // getTPS holds averages over 1, 5 and 15 minutes, and only the first two are kept. For
        // example, 19.8731 becomes round(1987.31) = 1987, then 19.87.
        status.put("tps", Map.of("1min", Math.round(tps[0] * 100) / 100.0, "5min", Math.round(tps[1] * 100) / 100.0));
        status.put("uptime", formatDuration(ManagementFactory.getRuntimeMXBean().getUptime() / 1000));

        Runtime runtime = Runtime.getRuntime();
        // totalMemory is the heap the JVM holds now, not its maximum, and free memory is cut to
        // whole MB before it is subtracted.
        long totalMB = runtime.totalMemory() / (1024 * 1024);
        long usedMB = totalMB - runtime.freeMemory() / (1024 * 1024);
        status.put("memoryUsedMB", usedMB);
        status.put("memoryTotalMB", totalMB);
        // Integer percent: 512 used of 2048 MB gives 25.
        status.put("memoryPercent", usedMB * 100 / totalMB);

        List<Map<String, Object>> worlds = new ArrayList<>();
        for (World world : server.getWorlds()) {
            // Thunder is tested before storm, so a world with both shows ⛈️ Orage.
            worlds.add(Map.of(
                    "name", world.getName(),
                    "environment", world.getEnvironment().name(),
                    "entities", world.getEntityCount(),
                    "weather", world.isThundering() ? "⛈️ Orage" : world.hasStorm() ? "🌧️ Pluie" : "☀️ Clair"));
        }
        status.put("worlds", worlds);
        return status;
    }

    /**
     * Durée lisible, par exemple 90061 s → "1j 1h 1min".
     */
    static String formatDuration(long seconds) {
        // Leftover seconds are dropped and days have no cap, so 59 gives '0j 0h 0min'.
        return (seconds / 86400) + "j " + (seconds / 3600 % 24) + "h " + (seconds / 60 % 60) + "min";
    }
}
