// Stand-in for the BungeeCord proxy, which no package registry serves: not the real proxy, and no
// network. It does the host's part through bungeecord-api's own classes: the PluginManager loads the
// jars in plugins/ (the folder it runs in) from their bungee.yml, a scheduler runs their tasks, and
// typed console lines take the place of players on the network:
//   join NAME | chat NAME TEXT | quit NAME | stop
// Run it with bungeecord-api and MySQL's driver on the class path, never the plugin's own classes.
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInProxy extends ProxyServer {
    private static final String USAGE = "join NAME | chat NAME TEXT | quit NAME | stop";
    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, ProxiedPlayer> players = new HashMap<>();

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8));
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        System.out.println("Ready: " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = (line.trim() + "  ").split(" ", 3);
            try {
                proxy.command(words[0], words[1], words[2].trim());
            } catch (RuntimeException e) {
                proxy.logger.log(Level.WARNING, "Could not run: " + line, e);
            }
        }
        proxy.stop();
    }

    private void command(String command, String name, String text) {
        ProxiedPlayer player = players.get(name);
        if (name.isEmpty() && !command.equals("stop")) {
            System.out.println(USAGE);
        } else if ((command.equals("chat") || command.equals("quit")) && player == null) {
            System.out.println(name + " is not online");
        } else switch (command) {
            case "join" -> pluginManager.callEvent(new PostLoginEvent(players.computeIfAbsent(name, StandInProxy::player), null,
                    (event, error) -> System.out.println(name + " joined")));
            case "chat" -> {
                // The receiver is null here, whereas BungeeCord passes the server connection the
                // message is headed for.
                ChatEvent event = pluginManager.callEvent(new ChatEvent(player, null, text));
                System.out.println(event.isCancelled() ? "cancelled: " + text : "passed to the server: " + event.getMessage());
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerDisconnectEvent(players.remove(name)));
                System.out.println(name + " left");
            }
            case "stop" -> stop();
            default -> System.out.println(USAGE);
        }
    }

    /** A player in offline mode: its UUID is derived from its name, and what it is sent is printed. */
    private static ProxiedPlayer player(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        return (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(), new Class<?>[]{ProxiedPlayer.class},
                (self, method, args) -> switch (method.getName()) {
                    case "getUniqueId" -> uuid;
                    case "getName", "toString" -> name;
                    case "hashCode" -> uuid.hashCode();
                    case "equals" -> self == args[0];
                    case "sendMessage" -> {
                        System.out.println("to " + name + ": " + ((BaseComponent) args[0]).toPlainText());
                        yield null;
                    }
                    // Any other ProxiedPlayer method throws here, while a real BungeeCord player
                    // answers it.
                    default -> throw new UnsupportedOperationException("Not in the stand-in: " + method.getName());
                });
    }

    @Override
    public void stop(String reason) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            scheduler.cancel(plugin);
        }
        System.out.println(reason);
        System.exit(0);
    }

    @Override public void stop() { stop("Proxy stopped"); }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return "stand-in"; }

    // Neither the plugin nor the PluginManager calls these.
    @Override public Collection<ProxiedPlayer> getPlayers() { return null; }
    /**
     * Always 0 here, and getPlayer gives null even for a joined name, where BungeeCord reports its
     * connected players.
     */
    @Override public int getOnlineCount() { return 0; }
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public ProxiedPlayer getPlayer(String name) { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return null; }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return null; }
    @Override public String getGameVersion() { return null; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public CommandSender getConsole() { return null; }
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<String> getDisabledCommands() { return null; }
    @Override public ProxyConfig getConfig() { return null; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }

    /** Runs each task after its delay, and again every period, until it or its plugin is cancelled. */
    private class Scheduler implements TaskScheduler {
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
        private final AtomicInteger ids = new AtomicInteger();

        private class Task implements ScheduledTask {
            private final int id = ids.incrementAndGet();
            private final Plugin owner;
            private final Runnable task;
            private final Future<?> future;

            Task(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
                this.owner = owner;
                this.task = task;
                tasks.put(id, this);
                Runnable run = () -> {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " failed", e);
                    }
                    if (period <= 0) tasks.remove(id);
                };
                future = period > 0 ? executor.scheduleAtFixedRate(run, delay, period, unit) : executor.schedule(run, delay, unit);
            }

            @Override public int getId() { return id; }
            @Override public Plugin getOwner() { return owner; }
            @Override public Runnable getTask() { return task; }
            @Override public void cancel() { Scheduler.this.cancel(id); }
        }

        @Override
        public int cancel(Plugin owner) {
            List<Task> owned = tasks.values().stream().filter(task -> task.owner == owner).toList();
            owned.forEach(Task::cancel);
            return owned.size();
        }

        @Override
        public void cancel(int id) {
            Task task = tasks.remove(id);
            if (task != null) task.future.cancel(false);
        }

        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) { return new Task(owner, task, delay, period, unit); }
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { return new Task(owner, task, delay, 0, unit); }
        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { return new Task(owner, task, 0, 0, TimeUnit.MILLISECONDS); }
        @Override public void cancel(ScheduledTask task) { cancel(task.getId()); }
        @Override public Unsafe unsafe() { return null; }
    }
}
