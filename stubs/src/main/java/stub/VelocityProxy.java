// Stand-in for a Velocity proxy: run in a proxy folder, it loads plugins/*.jar and takes console commands on stdin.
package stub;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy is its own command manager, event manager, plug-in manager, scheduler and console,
 * which has every permission. Console lines: a plug-in command, suggest &lt;command&gt;, ping,
 * join &lt;name&gt;, leave &lt;name&gt;, stop.
 */
public final class VelocityProxy implements ProxyServer, CommandManager, EventManager, PluginManager,
        Scheduler, ConsoleCommandSource {

    private record Listener(Object owner, Method method, short priority) {}

    private final Map<String, PluginContainer> plugins = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);
    private final ProxyVersion version = new ProxyVersion("Velocity", "3.3.0-stand-in");

    public static void main(String[] args) throws Exception {
        // JUL, and slf4j-jdk14 through it, print "[LEVEL] [logger] message" to stdout.
        PaperServer.logToStdout();
        VelocityProxy proxy = new VelocityProxy();
        proxy.load(Path.of("plugins"));
        proxy.fire(new ProxyInitializeEvent());
        System.out.println("[proxy] Done. Type a command, suggest <command>, ping, join <name>, leave <name> or stop.");
        proxy.console();
    }

    private void load(Path dir) throws Exception {
        Files.createDirectories(dir);
        List<Path> jars;
        try (Stream<Path> s = Files.list(dir)) {
            // Jars load in file-name order, whereas Velocity orders plug-ins by their declared
            // dependencies.
            jars = s.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList());
        }
        for (Path jar : jars) {
            try {
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, VelocityProxy.class.getClassLoader());
                Class<?> main = mainClass(jar, loader);
                Plugin p = main.getAnnotation(Plugin.class);
                // Created as Velocity does: Guice hands it the proxy, a logger and its data folder.
                Object instance = Guice.createInjector(b -> {
                    b.bind(ProxyServer.class).toInstance(this);
                    b.bind(Logger.class).toInstance(LoggerFactory.getLogger(p.id()));
                    b.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dir.resolve(p.id()));
                }).getInstance(main);
                PluginDescription description = new PluginDescription(p);
                plugins.put(p.id(), new PluginContainer() {
                    @Override
                    public PluginDescription getDescription() {
                        return description;
                    }

                    @Override
                    public Optional<?> getInstance() {
                        return Optional.of(instance);
                    }
                });
                for (Method m : main.getMethods()) {
                    Subscribe s = m.getAnnotation(Subscribe.class);
                    if (s != null && m.getParameterCount() == 1) {
                        listeners.add(new Listener(instance, m, s.priority()));
                    }
                }
                System.out.println("[proxy] Loaded " + p.id() + " " + p.version());
            } catch (Exception | LinkageError e) {
                System.out.println("[proxy] Couldn't load " + jar.getFileName() + ": " + e);
            }
        }
        // Higher priorities first.
        listeners.sort(Comparator.comparingInt(l -> -l.priority()));
    }

    // The jar's class annotated @Plugin.
    private static Class<?> mainClass(Path jar, ClassLoader loader) throws Exception {
        try (JarFile f = new JarFile(jar.toFile())) {
            for (JarEntry e : Collections.list(f.entries())) {
                String n = e.getName();
                // The main class is found by scanning the jar's classes, unlike Velocity, which
                // reads the velocity-plugin.json in the jar. Entries with a hyphen, such as
                // package-info and module-info, are skipped.
                if (n.endsWith(".class") && !n.contains("-")) {
                    Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader);
                    if (c.isAnnotationPresent(Plugin.class)) {
                        return c;
                    }
                }
            }
        }
        throw new ClassNotFoundException("no class annotated @Plugin");
    }

    /**
     * Listeners run on the calling thread and nothing is returned, whereas Velocity's fire hands
     * back a future and runs handlers on its own executor.
     */
    private void fire(Object event) {
        for (Listener l : listeners) {
            if (l.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    l.method().invoke(l.owner(), event);
                } catch (ReflectiveOperationException e) {
                    System.out.println("[proxy] " + l.method().getName() + " failed: " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
    }

    private void console() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "":
                    break;
                case "stop":
                    stop();
                    return;
                case "ping": {
                    ProxyPingEvent e = new ProxyPingEvent(new ServerPing(List.of()));
                    fire(e);
                    System.out.println("Ping sample: " + e.getPing().samplePlayers().stream()
                            .map(ServerPing.SamplePlayer::getName).collect(Collectors.joining(", ", "[", "]")));
                    break;
                }
                case "join":
                case "leave":
                    // Join and leave only add or remove a name, and getPlayerCount counts these
                    // names. Velocity's console has no such commands.
                    if (!arg.isEmpty() && (w[0].equals("join") ? players.add(arg) : players.remove(arg))) {
                        System.out.println(arg + (w[0].equals("join") ? " joined" : " left") + "; " + players.size() + " online.");
                    }
                    break;
                case "suggest":
                    dispatch(this, arg, true);
                    break;
                default:
                    if (!dispatch(this, line, false)) {
                        System.out.println("Unknown command: " + w[0]);
                    }
            }
        }
        stop();
    }

    private void stop() {
        fire(new ProxyShutdownEvent());
        System.out.println("[proxy] Stopped.");
        System.exit(0);
    }

    // Runs (or completes) a plug-in command; false when no plug-in registered it.
    private boolean dispatch(CommandSource source, String line, boolean suggest) {
        String[] w = line.trim().split("\\s+");
        SimpleCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            return false;
        }
        SimpleCommand.Invocation inv = new SimpleCommand.Invocation(source, Arrays.copyOfRange(w, 1, w.length));
        if (!c.hasPermission(inv)) {
            source.sendMessage(Component.text("You don't have permission to do that."));
        } else if (suggest) {
            System.out.println("Suggestions: " + c.suggest(inv));
        } else {
            c.execute(inv);
        }
        return true;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        commands.put(meta.alias(), command);
    }

    // Any command is taken: it is printed, and run if a plug-in registered it.
    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String command) {
        // The future always completes with true, even when no plug-in registered the command.
        // Velocity's result instead tells whether the command was found and run.
        return CompletableFuture.supplyAsync(() -> {
            System.out.println("Console ran: " + command);
            dispatch(source, command, false);
            return true;
        }, pool);
    }

    @Override
    public void fireAndForget(Object event) {
        pool.execute(() -> fire(event));
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long delayMs;
            private long repeatMs;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMs = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeatMs = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // A task that throws keeps its schedule.
                Runnable safe = () -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        System.out.println("[proxy] A task failed: " + e);
                    }
                };
                ScheduledFuture<?> f = repeatMs > 0
                        ? pool.scheduleAtFixedRate(safe, delayMs, repeatMs, TimeUnit.MILLISECONDS)
                        : pool.schedule(safe, delayMs, TimeUnit.MILLISECONDS);
                return () -> f.cancel(false);
            }
        };
    }

    @Override
    public void sendMessage(Component message) {
        // Only a text component's own content is printed, without its children or style, whereas
        // Velocity's console renders the whole component.
        System.out.println(message instanceof TextComponent t ? t.content() : message.toString());
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public Collection<PluginContainer> getPlugins() {
        return plugins.values();
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return this;
    }

    @Override
    public ProxyVersion getVersion() {
        return version;
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> 500;
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }
}
