// Stand-in for the Folia server API: only the members that the plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {
    /** Returning false sends the command's usage to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
