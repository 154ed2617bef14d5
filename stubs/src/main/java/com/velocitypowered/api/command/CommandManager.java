// Stand-in for Velocity's API: the proxy's command registry.
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);

    CompletableFuture<Boolean> executeAsync(CommandSource source, String command);
}
