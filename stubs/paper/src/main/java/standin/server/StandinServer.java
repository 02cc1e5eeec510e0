/*
 * Part of the plain stand-in server (not a real Paper server): the server itself. It loads one
 * plugin from a jar or classes folder the way Paper does (plugin.yml, own class loader, data folder
 * plugins/<name>/, onLoad, onEnable; onDisable at stop), runs the tick loop, players' join and quit,
 * the console verbs and the plugin's commands, and answers the plugin's Server calls.
 * In-process use: start(dir, plugin, folia), console("join Steve"), Output.lines(), stop().
 */
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import standin.world.Crafting;
import standin.world.StandinPlayer;
import standin.world.StandinWorld;
import standin.world.WorldActions;

/**
 * Hosts one plugin and one world named world, whereas a Paper server loads every plugin in its
 * plugins folder, ordered by their dependencies.
 */
public final class StandinServer implements Server {

    private static final long LINE_TIMEOUT_MS = 60_000;
    private static volatile StandinServer current;

    private final Path serverDir;
    private final boolean folia;
    private final TickLoop loop;
    private final StandinWorld world = new StandinWorld("world");
    private final Crafting crafting = new Crafting();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final BukkitScheduler scheduler;
    private final GlobalRegionScheduler globalScheduler;
    private final AsyncScheduler asyncScheduler;
    private final ConsoleSender consoleSender = new ConsoleSender();
    private final ConsoleCommands commands = new ConsoleCommands();
    private final KnownPlayers known;
    private final Map<String, StandinPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private final PluginDescription description;
    private final PluginClassLoader loader;
    private final Permissions permissions;
    private JavaPlugin plugin;
    private volatile boolean running = true;

    private StandinServer(Path serverDir, Path pluginPath, boolean folia) throws Exception {
        this.serverDir = serverDir;
        this.folia = folia;
        this.loop = new TickLoop(world::tick, this::taskFailed);
        this.scheduler = Schedulers.bukkit(loop, folia);
        this.globalScheduler = Schedulers.global(loop);
        this.asyncScheduler = Schedulers.async(loop);
        if (!Files.exists(pluginPath)) throw new IllegalArgumentException("no plugin at " + pluginPath);
        URL location = pluginPath.toUri().toURL();
        this.loader = new PluginClassLoader(location, StandinServer.class.getClassLoader(), folia);
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("no plugin.yml in " + pluginPath);
        try (InputStream in = yml.openStream()) {
            this.description = new PluginDescription(in);
        }
        this.permissions = new Permissions(serverDir, description.permissions);
        this.known = new KnownPlayers(serverDir);
        registerVerbs();
        WorldActions.registerAll(commands);
    }

    /** The running stand-in server, or null. */
    public static StandinServer get() {
        return current;
    }

    /**
     * Starts a stand-in server in this JVM with the plugin (jar or classes folder) and returns once
     * the plugin's onEnable has run. Only one may run at a time; stop it before starting another.
     */
    public static synchronized StandinServer start(Path serverDir, Path pluginJarOrClassesDir, boolean folia) {
        if (current != null) throw new IllegalStateException("a stand-in server is already running; stop() it first");
        StandinServer server;
        try {
            server = new StandinServer(serverDir.toAbsolutePath(), pluginJarOrClassesDir.toAbsolutePath(), folia);
        } catch (Exception e) {
            throw new IllegalStateException("could not load the plugin from " + pluginJarOrClassesDir + ": " + e, e);
        }
        current = server;
        Bukkit.setServer(server);
        Output.line("[server] Starting the stand-in server (" + (folia ? "Folia" : "Paper") + " mode) in " + server.serverDir);
        server.loop.start();
        try {
            server.loop.call(() -> {
                server.loadAndEnable();
                return null;
            }, 120_000);
        } catch (Exception e) {
            server.stop();
            throw new IllegalStateException("could not start the plugin: " + describe(unwrap(e)), unwrap(e));
        }
        return server;
    }

    private void loadAndEnable() throws Exception {
        if (folia && !description.foliaSupported) {
            throw new IllegalStateException("Plugin " + description.name
                    + " is not marked as supporting Folia (folia-supported: true in plugin.yml); Folia would not load it");
        }
        Class<?> main = Class.forName(description.main, true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new IllegalStateException("main class " + description.main + " does not extend JavaPlugin");
        }
        try {
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
        File dataFolder = serverDir.resolve("plugins").resolve(description.name).toFile();
        plugin.init(this, description, dataFolder, pluginLogger(description.name));
        description.commands.values().forEach(c -> pluginCommands.put(c.name(), new PluginCommand(c.name(), plugin)));
        pluginManager.add(plugin);
        Output.line("[server] Loading " + plugin);
        plugin.onLoad();
        Output.line("[server] Enabling " + plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            recordError(t);
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin, t);
            pluginManager.disablePlugin(plugin);
        }
        Output.line("[server] Done: " + (plugin.isEnabled() ? description.name + " is enabled" : description.name + " is NOT enabled"));
    }

    /** Disables the plugin (onDisable), ends the tick loop and clears the static state; a new server may then start. */
    public void stop() {
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        try {
            loop.stop(() -> {
                Output.line("[server] Stopping the server");
                if (plugin != null) pluginManager.disablePlugin(plugin);
                List<StandinPlayer> players;
                synchronized (online) {
                    players = new ArrayList<>(online.values());
                    online.clear();
                }
                for (StandinPlayer p : players) world.removeEntity(p);
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            loader.close();
        } catch (Exception ignored) {
            // nothing left to do with it
        }
        synchronized (StandinServer.class) {
            if (current == this) current = null;
            if (Bukkit.getServer() == this) Bukkit.setServer(null);
        }
        Output.line("[server] Stopped");
    }

    public boolean isRunning() {
        return running;
    }

    // ------------------------------------------------------------------ console

    /**
     * Runs one console line as typed, on the main thread, and returns when it has run ({@code tick n}:
     * when n ticks have passed). Throws (after printing an [error] line) when the action throws.
     */
    public void console(String line) {
        String text = line.stripLeading();
        if (text.isEmpty()) return;
        int space = text.indexOf(' ');
        String verb = (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : text.substring(space + 1);
        try {
            switch (verb) {
                case "tab" -> onMain(() -> tab(rest));
                case "as" -> {
                    String[] split = rest.stripLeading().split(" ", 2);
                    if (split.length < 2 || split[1].isBlank()) throw new IllegalArgumentException("usage: as <player> <command>");
                    onMain(() -> {
                        StandinPlayer player = onlinePlayer(split[0]);
                        if (!runCommand(player, split[1])) player.sendMessage(unknown(split[1]));
                    });
                }
                default -> {
                    ConsoleCommands.Entry entry = commands.get(verb);
                    if (entry != null) {
                        String[] args = rest.isBlank() ? new String[0] : rest.trim().split("\\s+");
                        if (entry.mainThread()) onMain(() -> entry.action().run(this, args));
                        else entry.action().run(this, args);
                    } else {
                        onMain(() -> {
                            if (!runCommand(consoleSender, text)) consoleSender.sendMessage(unknown(text));
                        });
                    }
                }
            }
        } catch (Exception e) {
            Throwable cause = unwrap(e);
            Output.line("[error] " + text.strip() + ": " + describe(cause));
            cause.printStackTrace();
            if (cause instanceof RuntimeException re) throw re;
            throw new IllegalStateException("console line failed: " + text.strip(), cause);
        }
    }

    private interface MainAction {
        void run() throws Exception;
    }

    private void onMain(MainAction action) throws Exception {
        loop.call(() -> {
            action.run();
            return null;
        }, LINE_TIMEOUT_MS);
    }

    private void registerVerbs() {
        commands.registerOffMain("join", (s, a) -> join(arg(a, 0, "join <player>")));
        commands.registerOffMain("tick", (s, a) -> loop.waitTicks(a.length == 0 ? 1 : Long.parseLong(a[0])));
        commands.registerOffMain("stop", (s, a) -> stop());
        commands.register("quit", (s, a) -> quit(arg(a, 0, "quit <player>")));
        commands.register("op", (s, a) -> {
            permissions.setOp(arg(a, 0, "op <player>"), true);
            Output.line("[server] Made " + a[0] + " a server operator");
        });
        commands.register("deop", (s, a) -> {
            permissions.setOp(arg(a, 0, "deop <player>"), false);
            Output.line("[server] Made " + a[0] + " no longer a server operator");
        });
        commands.register("perm", (s, a) -> {
            String value = arg(a, 2, "perm <player> <node> true|false");
            if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("perm <player> <node> true|false");
            permissions.set(a[0], a[1], Boolean.parseBoolean(value));
            Output.line("[server] " + a[0] + ": " + a[1] + " = " + value);
        });
        commands.register("players", (s, a) -> Output.line("[server] Online: "
                + String.join(", ", getOnlinePlayers().stream().map(Player::getName).toList())));
        commands.register("help", (s, a) -> Output.line("[server] Console verbs: " + String.join(", ", commands.verbs())
                + ", as <player> <command>, tab [as <player>] <partial command>; any other line runs a plugin command as the console"));
    }

    private static String arg(String[] args, int index, String usage) {
        if (args.length <= index) throw new IllegalArgumentException("usage: " + usage);
        return args[index];
    }

    private static Component unknown(String line) {
        return Component.text("Unknown command: " + line.strip().split("\\s+")[0]);
    }

    // ------------------------------------------------------------------ players

    private void join(String name) throws Exception {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("not a valid player name: " + name);
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID uuid = KnownPlayers.offlineUuid(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, uuid);
        try {
            loop.submitAsync(() -> {
                pluginManager.callEvent(pre);
                return null;
            }).get(LINE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
        // The pre-login event's result is never read, so a handler that disallows the login does
        // not stop the join, where Paper would refuse the player.
        onMain(() -> {
            StandinPlayer player = new StandinPlayer(world, name, uuid);
            player.setPlayedBefore(known.remember(name, uuid));
            world.addEntity(player);
            online.put(name.toLowerCase(Locale.ROOT), player);
            // A join message a handler sets on this event is not used: the fixed line below is
            // printed regardless, where Paper broadcasts the message left on the event.
            pluginManager.callEvent(new PlayerJoinEvent(player));
            Output.line("[server] " + name + " joined the game");
        });
    }

    private void quit(String name) {
        StandinPlayer player = onlinePlayer(name);
        // Likewise, a quit message a handler sets on this event is never shown.
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        world.removeEntity(player);
        Output.line("[server] " + player.getName() + " left the game");
    }

    private StandinPlayer onlinePlayer(String name) {
        StandinPlayer player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    // ------------------------------------------------------------------ commands

    /** Runs a plugin command line for the sender on the main thread; false when no plugin command has that name. */
    private boolean runCommand(CommandSender sender, String line) {
        String text = line.strip();
        if (text.startsWith("/")) text = text.substring(1);
        if (text.isEmpty()) return false;
        String[] parts = text.split("\\s+");
        String label = parts[0];
        PluginCommand command = commandFor(label);
        if (command == null) return false;
        PluginDescription.CommandInfo info = description.command(command.getName());
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // Bukkit throws CommandException with this message; here it is IllegalStateException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + plugin + " - plugin is disabled.");
        }
        if (info.permission() != null && !sender.hasPermission(info.permission())) {
            sender.sendMessage(Component.text(info.permissionMessage() != null ? info.permissionMessage()
                    : "I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        CommandExecutor executor = command.getExecutor();
        if (executor == null) {
            Output.line("[server] " + plugin + " set no executor for /" + command.getName());
            return true;
        }
        // An exception from onCommand passes through unchanged, where Bukkit wraps it in
        // CommandException.
        if (!executor.onCommand(sender, command, label, args) && info.usage() != null && !info.usage().isEmpty()) {
            for (String usage : info.usage().replace("<command>", label).split("\n")) sender.sendMessage(Component.text(usage));
        }
        return true;
    }

    private PluginCommand commandFor(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        int colon = l.indexOf(':');
        if (colon >= 0) {
            if (!l.substring(0, colon).equals(description.name.toLowerCase(Locale.ROOT))) return null;
            l = l.substring(colon + 1);
        }
        PluginDescription.CommandInfo info = description.command(l);
        return info == null ? null : pluginCommands.get(info.name());
    }

    /** {@code tab [as <player>] <partial command>}: prints what the plugin's tab completer returns. */
    private void tab(String rest) {
        CommandSender sender = consoleSender;
        String partial = rest.stripLeading();
        if (partial.startsWith("as ")) {
            String[] split = partial.substring(3).stripLeading().split(" ", 2);
            sender = onlinePlayer(split[0]);
            partial = split.length > 1 ? split[1].stripLeading() : "";
        }
        if (partial.startsWith("/")) partial = partial.substring(1);
        String[] parts = partial.split(" ", -1);
        List<String> result;
        if (parts.length <= 1) {
            String prefix = parts[0].toLowerCase(Locale.ROOT);
            result = new ArrayList<>();
            for (PluginDescription.CommandInfo c : description.commands.values()) {
                if (c.name().startsWith(prefix)) result.add(c.name());
                for (String alias : c.aliases()) if (alias.startsWith(prefix)) result.add(alias);
            }
        } else {
            PluginCommand command = commandFor(parts[0]);
            if (command == null) throw new IllegalArgumentException("no plugin command " + parts[0]);
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            PluginDescription.CommandInfo info = description.command(command.getName());
            TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                    : command.getExecutor() instanceof TabCompleter t ? t : null;
            if (info.permission() != null && !sender.hasPermission(info.permission())) {
                result = List.of();
            } else {
                // An exception from onTabComplete likewise passes through unchanged rather than
                // being wrapped in CommandException as Bukkit does.
                result = completer == null ? null : completer.onTabComplete(sender, command, parts[0], args);
                if (result == null) {
                    // Names come in join order with no visibility check, whereas Bukkit's default
                    // skips players the sender cannot see and sorts the names case-insensitively.
                    String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                    result = getOnlinePlayers().stream().map(Player::getName)
                            .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
                }
            }
        }
        Output.line("[tab] " + (result.isEmpty() ? "(none)" : String.join(", ", result)));
    }

    // ------------------------------------------------------------------ errors and logging

    /** Every exception that escaped a task, an event handler, onEnable or onDisable since start. */
    public List<Throwable> errors() {
        synchronized (errors) {
            return List.copyOf(errors);
        }
    }

    void recordError(Throwable t) {
        errors.add(t);
    }

    private void taskFailed(String what, Throwable e) {
        recordError(e);
        Output.line("[server] SEVERE: " + what + " generated an exception: " + describe(e));
        e.printStackTrace();
    }

    static Throwable unwrap(Throwable e) {
        while ((e instanceof ExecutionException || e instanceof InvocationTargetException) && e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    /** One line: the exception, where it was thrown, and its causes. */
    static String describe(Throwable t) {
        StringBuilder sb = new StringBuilder(t.toString());
        StackTraceElement[] trace = t.getStackTrace();
        if (trace.length > 0) sb.append(" (at ").append(trace[0]).append(')');
        if (t.getCause() != null && t.getCause() != t) sb.append("; caused by ").append(describe(t.getCause()));
        return sb.toString();
    }

    private static Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        Formatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String level = r.getLevel().intValue() > Level.INFO.intValue() ? r.getLevel().getName() + ": " : "";
                String message = formatter.formatMessage(r);
                for (String part : String.valueOf(message).split("\n")) Output.line("[" + name + "] " + level + part);
                if (r.getThrown() != null) {
                    Output.line("[" + name + "] " + level + "  " + describe(r.getThrown()));
                    r.getThrown().printStackTrace();
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    // ------------------------------------------------------------------ for the world side and tests

    public StandinWorld world() { return world; }
    public Crafting crafting() { return crafting; }
    public Plugin plugin() { return plugin; }
    public boolean folia() { return folia; }
    TickLoop loop() { return loop; }
    Permissions permissions() { return permissions; }
    public long currentTick() { return loop.currentTick(); }

    /** Folia's scheduler for this entity (same tick loop). */
    public EntitySchedulerImpl entityScheduler(Entity entity) {
        return new EntitySchedulerImpl(this, entity);
    }

    // ------------------------------------------------------------------ org.bukkit.Server

    @Override public String getName() { return "StandinServer"; }
    /**
     * A fixed version string, where a real server reports its own build.
     */
    @Override public String getVersion() { return "1.0.0-standin (MC: 1.21.4)"; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return loop.isMainThread(); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // A copy taken now that does not change as players join or leave, whereas CraftBukkit
            // returns an unmodifiable view of its live player list.
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : known.get(name);
    }

    /**
     * resendRecipes is ignored by both addRecipe and removeRecipe, where Paper resends the recipe
     * book to online players when it is true.
     */
    @Override public boolean addRecipe(Recipe recipe, boolean resendRecipes) { return crafting.addRecipe(recipe); }
    @Override public boolean removeRecipe(NamespacedKey key, boolean resendRecipes) { return crafting.removeRecipe(key); }
    @Override public void updateRecipes() { crafting.updateRecipes(); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // An off-thread call is moved onto the loop thread with a warning and waits up to a
        // minute, whereas Paper's async catcher throws IllegalStateException instead.
        if (!isPrimaryThread()) {
            Output.line("[server] WARNING: command dispatched off the main thread: " + commandLine);
            try {
                return loop.call(() -> dispatchCommand(sender, commandLine), LINE_TIMEOUT_MS);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (runCommand(sender, commandLine)) return true;
        Output.line("[dispatch] " + commandLine);
        return false;
    }

    @Override public CommandSender getConsoleSender() { return consoleSender; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commandFor(name);
    }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    @Override public boolean isGlobalTickThread() { return loop.isMainThread(); }
    /**
     * The entity is not looked at: on the loop thread every entity counts as owned, while Folia
     * answers by whether the current region holds that entity.
     */
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return loop.isMainThread(); }

    /** The server as an Audience: a broadcast to everyone, printed once as "[broadcast] text". */
    @Override public void sendMessage(Component message) { Output.send("broadcast", message); }
    @SuppressWarnings("deprecation")
    @Override public void sendMessage(Identity source, Component message, MessageType type) { Output.send("broadcast", message); }
    @Override public void sendActionBar(Component message) { Output.send("broadcast action bar", message); }

    @Override public String toString() { return getName() + " " + getVersion(); }
}
