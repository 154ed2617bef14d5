// Stand-in for Velocity's API: a command's alias and owning plug-in.
package com.velocitypowered.api.command;

public final class CommandMeta {

    private final String alias;

    private CommandMeta(String alias) {
        this.alias = alias;
    }

    public String alias() {
        return alias;
    }

    public static final class Builder {
        private final String alias;

        public Builder(String alias) {
            this.alias = alias;
        }

        /**
         * Ignores the plug-in; Velocity's builder records it as the command's owner.
         */
        public Builder plugin(Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(alias);
        }
    }
}
