// Stand-in for the Folia server API: only the members that the plug-in calls.
package org.bukkit;

/** The world is not kept: the plug-in reads block coordinates only. */
public class Location {
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
}
