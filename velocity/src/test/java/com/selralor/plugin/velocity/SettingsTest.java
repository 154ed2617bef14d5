/*
 * Checks Settings.load in two passes: on an empty directory it creates a config whose update-check
 * is on, then it reads a hand-written config.properties with trimmed values, a case-insensitive
 * true and numbered vote commands.
 */
package com.selralor.plugin.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path dir;

    @Test
    void defaultCopiedOnceThenFlagsAndVoteCommandsRead() throws Exception {
        assertTrue(Settings.load(dir).updateCheck);
        // Values carry stray spaces on purpose, so the asserts below show that they are trimmed.
        Files.writeString(dir.resolve("config.properties"), String.join("\n",
                "api-url = http://127.0.0.1:1 ", "dev=TRUE", "vote-rewards=yes", "report-plugins=false",
                "vote-command.3=third", "vote-command.1= /first ", "vote-command.2=  ", "vote-command.21=past 20"));
        Settings s = Settings.load(dir);
        assertEquals("http://127.0.0.1:1", s.apiUrl);
        assertTrue(s.dev);
        // Only "true" counts, so "yes" is false; an absent flag keeps its default.
        assertFalse(s.voteRewards);
        assertFalse(s.reportPlugins);
        assertTrue(s.updateCheck);
        // Commands come out ordered by their number, the blank .2 entry is dropped, the slash on
        // /first is kept, and .21 is not read.
        assertEquals(List.of("/first", "third"), s.voteCommands);
    }
}
