// Stand-in for the Folia server API: only the members that the plug-in calls.
package org.bukkit;

/** PLAY_ONE_MINUTE counts ticks, WALK_ONE_CM centimetres. */
public enum Statistic { DEATHS, PLAYER_KILLS, MOB_KILLS, PLAY_ONE_MINUTE, WALK_ONE_CM }
