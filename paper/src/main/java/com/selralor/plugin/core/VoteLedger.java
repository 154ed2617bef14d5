package com.selralor.plugin.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The ids of the votes already delivered, one a line in votes-delivered.txt, so a vote never
 * fires twice, across restarts too.
 */
public final class VoteLedger {

    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    private final Path file;
    private final Set<Long> delivered = new HashSet<Long>();

    public VoteLedger(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                try {
                    delivered.add(Long.parseLong(line.trim()));
                } catch (NumberFormatException ignored) {
                    // a damaged line names no vote
                }
            }
        }
    }

    /** Records {@code id}; true the first time it is seen. */
    public synchronized boolean firstTime(long id) throws IOException {
        if (delivered.contains(id)) {
            return false;
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, (id + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        delivered.add(id);
        return true;
    }

    /** A Minecraft name: 3 to 16 letters, digits or underscores. */
    public static boolean validUsername(String name) {
        return name != null && USERNAME.matcher(name).matches();
    }
}
