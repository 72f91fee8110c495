// Host stand-in for the Paper server, which is not rebuilt here: a small console server that loads one
// plug-in from its jar (or a classes folder) by its plugin.yml and does the host's part for it. It gives
// the plug-in its data folder plugins/<name>/, its commands from plugin.yml, events to its @EventHandler
// methods by priority, and a scheduler ticking 20 times a second. It reads typed lines:
//   join <name> <ip> | quit <name> | as <name> <command line> | tab <name> <command line> | op <name>
//   tick <n> | stop | any other line: a console command.
// Everything a player is shown and every console message and dispatched command is printed as plain text.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class HostServer implements Server, PluginManager {

    private static final String USAGE = "Lines: join <name> <ip> | quit <name> | as <name> <command line>"
            + " | tab <name> <command line> | op <name> | tick <n> | stop | <console command>";

    private record EventMethod(Class<?> type, EventPriority priority, Listener listener, Method method) {
    }

    private final File root;
    private final PrintStream out;
    private final HostScheduler scheduler = new HostScheduler(this);
    private final ConsoleCommandSender console = new HostSender.Console(this);
    private final Map<String, HostPlayer> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<EventMethod> handlers = new CopyOnWriteArrayList<>();
    private YamlConfiguration description = new YamlConfiguration();
    private JavaPlugin plugin;

    public HostServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Arguments: the plug-in's jar or classes folder. The working folder is the server's folder. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar host-standin-1.0-all.jar <plug-in jar or classes folder>");
            System.exit(2);
        }
        HostServer server = new HostServer(new File("."), System.out);
        server.load(new File(args[0]));
        Thread ticker = new Thread(() -> {
            while (true) {
                server.line("tick 1");
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        ticker.setDaemon(true);
        ticker.start();
        server.print(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.line(line)) {
            // each line is handled by line()
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-in by the plugin.yml in its jar or classes folder, then enables it. */
    public synchronized void load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { source.toURI().toURL() }, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(source + " holds no plugin.yml");
        }
        try (InputStream in = descriptor.openStream()) {
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        ConfigurationSection declared = description.getConfigurationSection("commands");
        for (String command : declared == null ? Set.<String>of() : declared.getKeys(false)) {
            commands.put(command.toLowerCase(), new PluginCommand(command));
        }
        plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), logger(name));
        print("[Server] Enabling " + name + " v" + description.getString("version"));
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            print("[Server] Error enabling " + name + ": " + e);
            e.printStackTrace(out);
            plugin = null;
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Handles one typed line on the main thread; false once the server has stopped. */
    public synchronized boolean line(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words[2].trim());
                case "quit" -> quit(player(words[1]));
                case "as" -> dispatchCommand(player(words[1]), words[2].trim());
                case "tab" -> tab(player(words[1]), words[2]);
                case "op" -> {
                    ops.add(words[1].toLowerCase());
                    print("[Server] Made " + words[1] + " a server operator");
                }
                case "tick" -> {
                    for (int i = Integer.parseInt(words[1].trim()); i > 0; i--) {
                        scheduler.tick();
                    }
                }
                case "stop" -> {
                    stop();
                    return false;
                }
                case "" -> {
                }
                default -> dispatchCommand(console, line.trim());
            }
        } catch (IllegalArgumentException e) {
            print("[Server] " + (e instanceof NumberFormatException ? USAGE : e.getMessage()));
        } catch (Exception e) {
            print("[Server] " + USAGE);
        }
        return true;
    }

    private HostPlayer player(String name) {
        HostPlayer player = online.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(String name, String ip) throws Exception {
        if (online.containsKey(name.toLowerCase())) {
            throw new IllegalArgumentException(name + " is online already");
        }
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuidOf(name));
        CompletableFuture.runAsync(() -> callEvent(login)).join();
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[Server] " + name + " was refused: " + plain(login.kickMessage()));
            return;
        }
        // The address's port is always 25565 here, unlike Paper, where it is the client's own
        // remote port.
        HostPlayer player = new HostPlayer(this, name, uuidOf(name), new InetSocketAddress(address, 25565));
        online.put(name.toLowerCase(), player);
        print("[Server] " + name + " joined from " + ip);
        callEvent(new PlayerJoinEvent(player));
    }

    void quit(HostPlayer player) {
        if (online.remove(player.getName().toLowerCase(), player)) {
            print("[Server] " + player.getName() + " left the game");
            callEvent(new PlayerQuitEvent(player));
        }
    }

    boolean isOnline(HostPlayer player) {
        return online.get(player.getName().toLowerCase()) == player;
    }

    /** Players without the permission's plugin.yml default get it only when it is "true" or they are ops. */
    boolean permits(HostPlayer player, String permission) {
        boolean op = ops.contains(player.getName().toLowerCase());
        // Only true, false and not op are told apart here; notop, !op and other spellings that
        // Bukkit reads as not op fall to the op default.
        return switch (description.getString("permissions." + permission + ".default", "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    private void tab(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A missing completer gives an empty list here, and one returning null makes String.join
        // throw, so line() prints the usage; Paper would next try an executor that is a
        // TabCompleter and then offer matching online player names.
        List<String> options = words.length < 2 || command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab] " + String.join(", ", options));
    }

    /**
     * Disabling here leaves the plug-in's listeners registered and its tasks scheduled, whereas
     * Paper unregisters the listeners and cancels the tasks of a disabled plug-in.
     */
    public synchronized void stop() {
        if (plugin != null) {
            print("[Server] Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } finally {
                plugin = null;
            }
        }
    }

    /** Offline-mode style: the same name, in any case, always gets the same UUID. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8));
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    void print(String text) {
        out.println(text.replaceAll("\u00A7.", ""));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, inherited ones included, are found here, whereas Bukkit also takes
        // the class's own non-public @EventHandler methods and makes them accessible.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new EventMethod(method.getParameterTypes()[0], handler.priority(), listener, method));
            }
        }
        handlers.sort(Comparator.comparing(EventMethod::priority));
    }

    @Override
    public void callEvent(Event event) {
        for (EventMethod handler : handlers) {
            // Every matching handler is called, even for a cancelled event, since ignoreCancelled
            // is never read here, unlike Bukkit, which skips handlers that set it once the event
            // is cancelled.
            if (handler.type().isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    print("[Server] Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                    (e.getCause() == null ? e : e.getCause()).printStackTrace(out);
                }
            }
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Prints the command line, then runs it through its plugin.yml command, or says it is unknown. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[command] " + sender.getName() + ": /" + commandLine);
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        try {
            // The executor runs with no check of the command's plugin.yml permission, whereas
            // Paper tests it first and refuses with the permission message.
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                // The usage is sent as written, whereas Paper replaces <command> in it with the
                // label typed and sends each of its lines.
                sender.sendMessage(description.getString("commands." + command.getName() + ".usage", "/" + command.getName()));
            }
        } catch (RuntimeException e) {
            print("[Server] Unhandled exception in /" + commandLine + ": " + e);
            e.printStackTrace(out);
        }
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        HostPlayer player = online.get(name.toLowerCase());
        return player != null ? player : new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return uuidOf(name);
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
