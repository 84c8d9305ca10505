// Stand-in for the Folia server API: only the members that the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
