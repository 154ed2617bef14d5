// Stand-in for a Paper server, to run the Paper plug-in here: loads plugins/*.jar from the folder
// it runs in, keeps one flat world ./world, ticks at 20 a second and reads its console on stdin.
package stub;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

public final class PaperServer {

    private final Server server;
    private final World world;
    private volatile boolean running = true;

    private PaperServer(int port) {
        server = new Server(port);
        Bukkit.setServer(server);
        world = server.createWorld("world", new File("world"));
        world.loadSpawn(4);
    }

    /** {@code java stub.PaperServer [--port N]}, in the server's folder. */
    public static void main(String[] args) throws IOException {
        logToStdout();
        List<String> a = Arrays.asList(args);
        int port = a.contains("--port") ? Integer.parseInt(a.get(a.indexOf("--port") + 1)) : 25565;
        PaperServer paper = new PaperServer(port);
        paper.world.save();
        paper.server.getPluginManager().loadPlugins(new File("plugins"));
        paper.server.getPluginManager().enablePlugins();
        Logger.getLogger("").info("Done. Type help for the console commands.");
        Thread console = new Thread(paper::console, "Console");
        console.setDaemon(true);
        console.start();
        paper.server.getScheduler().loop(() -> paper.running);
        paper.server.getPluginManager().disablePlugins();
        paper.world.save();
        Logger.getLogger("").info("Stopped.");
        System.exit(0);
    }

    /** One line a record on stdout, {@code [INFO] [Plugin] message}; the Velocity stand-in logs so too. */
    static void logToStdout() {
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        ConsoleHandler h = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        h.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                StringWriter trace = new StringWriter();
                if (r.getThrown() != null) {
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                }
                String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
                return "[" + r.getLevel() + "] " + name + formatMessage(r) + System.lineSeparator() + trace;
            }
        });
        root.addHandler(h);
    }

    /** Reads the console; each line runs on the main thread. The end of input stops the server. */
    private void console() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                String l = line;
                if (!l.isBlank()) {
                    server.getScheduler().runTask(null, () -> command(l));
                }
            }
        } catch (IOException e) {
            System.out.println("Console closed: " + e);
        }
        running = false;
    }

    private void command(String raw) {
        String line = raw.strip();
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase()) {
                // Only stop and save-all are commands a real Paper console takes. Ping, join,
                // leave and tab are made up here to act out a client. Setblock parses plain
                // integers, so the relative ~ coordinates that vanilla accepts fail here.
                case "help" -> System.out.println("Commands: ping, join <name>, leave <name>, "
                        + "setblock <x> <y> <z> <block>, tab <command line>, save-all, stop, and the plug-ins' commands");
                case "stop" -> running = false;
                case "ping" -> ping();
                case "join" -> {
                    Location s = world.getSpawnLocation();
                    server.setOnline(new Player(w[1], new Location(world, s.getX() + 2, s.getY(), s.getZ() - 3)), true);
                    System.out.println(w[1] + " joined the game");
                }
                case "leave" -> {
                    Player p = server.getPlayerExact(w[1]);
                    if (p != null) {
                        server.setOnline(p, false);
                        System.out.println(w[1] + " left the game");
                    }
                }
                case "setblock" -> {
                    String block = w[4].indexOf('[') < 0 ? w[4] : w[4].substring(0, w[4].indexOf('['));
                    Material m = Material.matchMaterial(block);
                    if (m == null || !m.isBlock()) {
                        System.out.println("Unknown block: " + block);
                        return;
                    }
                    world.setBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                            m.createBlockData(w[4].substring(block.length())));
                    System.out.println("Changed the block at " + w[1] + ", " + w[2] + ", " + w[3]);
                }
                case "tab" -> tab(raw.stripLeading().substring(3).stripLeading());
                case "save-all" -> {
                    world.save();
                    System.out.println("Saved the world");
                }
                default -> {
                    if (server.getPluginCommand(w[0]) == null) {
                        System.out.println("Unknown command. Type help.");
                    } else {
                        server.dispatchCommand(server.getConsoleSender(), line);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | IOException e) {
            System.out.println("Couldn't run " + line + ": " + e.getMessage());
        }
    }

    /** What a client's server list shows. */
    private void ping() {
        // The MOTD is fixed here, whereas Paper takes it from server.properties, where it defaults
        // to A Minecraft Server.
        PaperServerListPingEvent e = new PaperServerListPingEvent("A Paper server",
                server.getOnlinePlayers().size(), server.getMaxPlayers());
        server.getOnlinePlayers().forEach(p -> e.getListedPlayers().add(
                new PaperServerListPingEvent.ListedPlayerInfo(p.getName(), p.getUniqueId())));
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            System.out.println("Ping cancelled");
            return;
        }
        System.out.println("MOTD: " + e.getMotd().replace("\n", "\nMOTD: "));
        List<String> names = new ArrayList<>();
        e.getListedPlayers().forEach(p -> names.add(p.name()));
        System.out.println("Players " + e.getNumPlayers() + "/" + e.getMaxPlayers() + ": " + String.join(", ", names));
    }

    /** The completions a player pressing tab would see. */
    private void tab(String line) {
        String[] w = line.split(" ", -1);
        PluginCommand c = server.getPluginCommand(w[0]);
        // Only a completer set on the command is asked here. Bukkit's PluginCommand also falls
        // back to an executor that is a TabCompleter, and then to online player names.
        if (c == null || c.getTabCompleter() == null) {
            System.out.println("No completions");
            return;
        }
        List<String> out = c.getTabCompleter().onTabComplete(server.getConsoleSender(), c, w[0],
                Arrays.copyOfRange(w, 1, w.length));
        System.out.println("Completions: " + String.join(", ", out));
    }
}
