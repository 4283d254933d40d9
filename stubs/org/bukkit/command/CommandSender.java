/* Stand-in for Bukkit's CommandSender, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
