/*
 * Loads config.properties from the data directory, copying the default from the jar when the file
 * is missing, and exposes its values as final fields. The plugin reads them once at init, so later
 * edits need a restart.
 */
package com.selralor.plugin.velocity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * config.properties in the data directory, copied from the jar's default on first start.
 */
final class Settings {

    final String apiUrl;
    final boolean dev;
    final boolean voteRewards;
    final List<String> voteCommands;
    final boolean reportPlugins;
    final boolean updateCheck;

    private Settings(Properties p) {
        // api-url has a default when it is absent, and it is trimmed either way.
        apiUrl = p.getProperty("api-url", "https://api.listing.example").trim();
        dev = flag(p, "dev", false);
        voteRewards = flag(p, "vote-rewards", true);
        reportPlugins = flag(p, "report-plugins", true);
        updateCheck = flag(p, "update-check", true);
        List<String> cmds = new ArrayList<>();
        // Reads vote-command.1 through vote-command.20 in order and skips blanks and gaps, so keys
        // 1, 2 and 5 give three commands.
        for (int i = 1; i <= 20; i++) {
            String c = p.getProperty("vote-command." + i);
            if (c != null && !c.trim().isEmpty()) {
                cmds.add(c.trim());
            }
        }
        voteCommands = cmds;
    }

    static Settings load(Path dir) throws IOException {
        Path file = dir.resolve("config.properties");
        // The copy happens only when the file is missing; an existing file is never overwritten.
        if (!Files.exists(file)) {
            Files.createDirectories(dir);
            try (InputStream in = Settings.class.getResourceAsStream("/config.properties")) {
                if (in == null) {
                    throw new IOException("the default config.properties is missing from the jar");
                }
                Files.copy(in, file);
            }
        }
        Properties p = new Properties();
        // Read through a UTF-8 Reader rather than Properties' ISO-8859-1 stream loading.
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return new Settings(p);
    }

    private static boolean flag(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        // Only "true" (trimmed, in any case) counts as true; any other value that is present, such
        // as "yes", is false, and an absent key gives def.
        return v == null ? def : v.trim().toLowerCase(Locale.ROOT).equals("true");
    }
}
