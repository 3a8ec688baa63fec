// Stand-in for the Bukkit server API: a command that a plug-in's plugin.yml lists.
package org.bukkit.command;

public class Command {
    private CommandExecutor executor;

    public Command(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }
}
