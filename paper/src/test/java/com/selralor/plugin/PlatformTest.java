/*
 * Checks how Platform cuts the Minecraft version out of the server's Bukkit version string and
 * compares it with 1.13, by installing a stub Server whose getBukkitVersion returns each case in
 * turn.
 */
package com.selralor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlatformTest {

    @AfterEach
    void forget() {
        // The static server is cleared after each test so that its stub doesn't carry over into
        // the next one.
        Bukkit.setServer(null);
    }

    @Test
    void theMinecraftVersionIsCutAtTheFirstDashAndCheckedAgainst113() {
        // A dash at the very start does not cut: -R0.1 stays whole and counts as below 1.13, while
        // 2.0 passes on its major number.
        String[][] cases = {
            {"1.21.4-R0.1-SNAPSHOT", "1.21.4", "true"},
            {"1.12.2-R0.1-SNAPSHOT", "1.12.2", "false"},
            {"2.0", "2.0", "true"},
            {"-R0.1", "-R0.1", "false"},
        };
        for (String[] c : cases) {
            // A fresh server is installed for each case, because Platform reads the version from
            // Bukkit.
            Bukkit.setServer(new Server(0) {
                @Override
                public String getBukkitVersion() {
                    return c[0];
                }
            });
            assertEquals(c[1], Platform.minecraftVersion(), c[0]);
            assertEquals(Boolean.parseBoolean(c[2]), Platform.atLeast113(), c[0]);
        }
    }
}
