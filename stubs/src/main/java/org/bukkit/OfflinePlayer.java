// Stand-in for the Folia server API: only the members that the plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    int getStatistic(Statistic statistic);
    long getLastSeen();
}
