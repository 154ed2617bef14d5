// Stand-in for Bukkit's org.bukkit.command.ConsoleCommandSender: prints to the stand-in's console.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        System.out.println(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
