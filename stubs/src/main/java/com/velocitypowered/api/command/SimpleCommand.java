// Stand-in for Velocity's API: a command that takes its arguments as a String array.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {

    void execute(Invocation invocation);

    boolean hasPermission(Invocation invocation);

    List<String> suggest(Invocation invocation);

    record Invocation(CommandSource source, String[] arguments) {}
}
