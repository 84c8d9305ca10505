// Stand-in for the Folia server API: only the members that the plug-in calls.
package org.bukkit;

public interface World {
    String getName();
    Environment getEnvironment();
    int getEntityCount();
    boolean hasStorm();
    boolean isThundering();

    enum Environment { NORMAL, NETHER, THE_END }
}
