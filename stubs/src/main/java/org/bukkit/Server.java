// Stand-in for the Bukkit server API: a small server that loads plug-ins by their plugin.yml,
// dispatches commands, fires events and runs the tick scheduler. Its main method is the server's
// console; tests drive the same object without it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final World world = new World("world");
    final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private PrintStream echo;
    private long currentTick;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    /**
     * Starts the server in the current folder with the plug-in jars named, ticks 20 times a
     * second and runs each line typed on the console between two ticks.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.echo = System.out;
        for (String jar : args) {
            server.load(new File(jar));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick(1);
                nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            } else if (line.trim().equals("stop")) {
                break;
            } else if (!line.isBlank()) {
                server.run(line.trim());
            }
        }
        server.stop();
    }

    /**
     * Loads a plug-in jar or classes folder: reads its plugin.yml, creates its main class, makes
     * its data folder plugins/<name>/ and enables it.
     */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getConstructor().newInstance();
        // Only permissions with default true are recorded; Bukkit also accepts false, op and not
        // op, and treats a missing default as op.
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        permissions.forEach((node, settings) -> {
            if (settings != null && Boolean.TRUE.equals(settings.get("default"))) {
                defaultPermissions.add(node);
            }
        });
        for (String command : ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command, new Command(plugin));
        }
        plugin.init(this, name, new PluginDescriptionFile(String.valueOf(yml.get("version"))),
                new File(folder, "plugins/" + name), loader.findResource("config.yml"));
        plugins.add(plugin);
        plugin.onEnable();
    }

    /**
     * Runs one console line: join, a player's command, move, quit, list, or else a console
     * command.
     */
    public void run(String line) {
        String[] words = line.split(" +");
        Player player = players.get(words[0]);
        if (player != null && words.length > 1 && words[1].startsWith("/")) {
            dispatch(player, line.substring(line.indexOf('/') + 1));
        } else if (words[0].equals("join") && words.length > 1) {
            // Joining puts the player at 0 64 0 in world with no join event, while a Bukkit server
            // fires PlayerJoinEvent.
            players.put(words[1], new Player(this, words[1], words.length > 2 && words[2].equals("op"),
                    new Location(world, 0, 64, 0, 0, 0)));
        } else if (words[0].equals("move") && words.length > 6 && players.containsKey(words[1])) {
            player = players.get(words[1]);
            PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), new Location(world,
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                    Float.parseFloat(words[5]), Float.parseFloat(words[6])));
            pluginManager.callEvent(event);
            player.teleport(event.getTo());
        } else if (words[0].equals("quit") && words.length > 1 && players.containsKey(words[1])) {
            pluginManager.callEvent(new PlayerQuitEvent(players.get(words[1])));
            players.remove(words[1]);
        } else if (words[0].equals("list")) {
            for (Player online : players.values()) {
                Location at = online.getLocation();
                List<String> hidden = new ArrayList<>();
                online.getHidden().forEach(other -> hidden.add(other.getName()));
                print(String.format(Locale.ROOT, "%s %s %.2f %.2f %.2f yaw %.1f pitch %.1f %s hidden %s",
                        online.getName(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ(),
                        at.getYaw(), at.getPitch(), online.getGameMode(), hidden));
            }
        } else {
            dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /**
     * Runs n ticks; each runs every task due in it.
     */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            for (BukkitTask task : new ArrayList<>(tasks)) {
                task.tick(currentTick);
            }
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    public void stop() {
        // Players stay online and in the map after the plug-ins are disabled, unlike a Bukkit
        // shutdown, which disconnects them.
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        plugins.clear();
    }

    /**
     * The task first runs on the next tick after delay ticks, then every period ticks. An
     * exception in it is printed and the task stays scheduled.
     */
    public BukkitTask runTaskTimer(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                print("Task failed: " + e);
                e.printStackTrace();
            }
        }, currentTick + Math.max(delay, 1), Math.max(period, 1));
        tasks.add(task);
        return task;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Command getPluginCommand(String name) {
        return commands.get(name);
    }

    public boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    public Collection<Player> getOnlinePlayers() {
        // A copy is returned, while Bukkit returns a view of the online players.
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    /**
     * Every line that reaches a player, the console or the log, in order.
     */
    public List<String> getOutput() {
        return output;
    }

    public void print(String line) {
        output.add(line);
        if (echo != null) {
            echo.println(line);
        }
    }
}
