// Stand-in for the Folia server API: only the members that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

public interface Player extends OfflinePlayer {
    World getWorld();
    Location getLocation();
    GameMode getGameMode();
    int getPing();
    double getHealth();
    double getMaxHealth();
    int getFoodLevel();
    int getLevel();
}
