// Stand-in for the Folia server API: only the members that the plug-in calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
