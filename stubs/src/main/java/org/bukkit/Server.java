// Stand-in for the Folia server API: only the members that the plug-in calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.entity.Player;

import java.util.Collection;
import java.util.List;

public interface Server {
    String getMinecraftVersion();
    double[] getTPS();
    int getMaxPlayers();
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    GlobalRegionScheduler getGlobalRegionScheduler();
}
