// Stand-in for a Folia server: its worlds and players come from a YAML state file; its main loads the
// plug-in jars of plugins/ and runs console commands on the global region.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public class StandInServer implements Server {
    private final Map<String, Object> state;
    private final List<World> worlds = new ArrayList<>();
    private final List<StatePlayer> players = new ArrayList<>();
    private final ExecutorService globalRegion = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Global Region");
        thread.setDaemon(true);
        return thread;
    });

    public StandInServer(Path stateFile) throws Exception {
        try (Reader in = Files.newBufferedReader(stateFile)) {
            state = new Yaml().load(in);
        }
        for (Object world : (List<?>) state.get("worlds")) worlds.add(new StateWorld((Map<String, Object>) world));
        for (Object player : (List<?>) state.get("players")) players.add(new StatePlayer((Map<String, Object>) player));
    }

    @Override public String getMinecraftVersion() { return (String) state.get("minecraft-version"); }
    @Override public int getMaxPlayers() { return ((Number) state.get("max-players")).intValue(); }
    @Override public List<World> getWorlds() { return worlds; }

    @Override
    public double[] getTPS() {
        // Returns as many values as the state file lists, while Paper always returns three
        // averages, over the last 1, 5 and 15 minutes.
        return ((List<Number>) state.get("tps")).stream().mapToDouble(Number::doubleValue).toArray();
    }

    @Override
    public List<StatePlayer> getOnlinePlayers() {
        return players.stream().filter(player -> Boolean.TRUE.equals(player.data.get("online"))).toList();
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Players who have joined once, online or not. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // The plugin argument is ignored, and each task runs at once, in submit order, on the one
        // daemon thread, with a ScheduledTask that overrides nothing; on Folia the global region
        // scheduler runs it on the next tick.
        return (plugin, task) -> {
            ScheduledTask scheduled = new ScheduledTask() {};
            globalRegion.execute(() -> task.accept(scheduled));
            return scheduled;
        };
    }

    private World world(Object name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    private static Number number(Map<String, Object> data, String key) {
        return (Number) data.get(key);
    }

    private record StateWorld(Map<String, Object> data) implements World {
        @Override public String getName() { return (String) data.get("name"); }
        @Override public Environment getEnvironment() { return Environment.valueOf((String) data.get("environment")); }
        @Override public int getEntityCount() { return number(data, "entities").intValue(); }
        @Override public boolean hasStorm() { return Boolean.TRUE.equals(data.get("storm")); }
        @Override public boolean isThundering() { return Boolean.TRUE.equals(data.get("thundering")); }
    }

    private class StatePlayer implements Player {
        private final Map<String, Object> data;

        StatePlayer(Map<String, Object> data) {
            this.data = data;
        }

        @Override public String getName() { return (String) data.get("name"); }
        @Override public UUID getUniqueId() { return UUID.fromString((String) data.get("uuid")); }
        @Override public long getLastSeen() { return number(data, "last-seen").longValue(); }
        @Override public World getWorld() { return world(data.get("world")); }
        @Override public GameMode getGameMode() { return GameMode.valueOf((String) data.get("game-mode")); }
        @Override public int getPing() { return number(data, "ping").intValue(); }
        @Override public double getHealth() { return number(data, "health").doubleValue(); }
        @Override public double getMaxHealth() { return number(data, "max-health").doubleValue(); }
        @Override public int getFoodLevel() { return number(data, "food-level").intValue(); }
        @Override public int getLevel() { return number(data, "level").intValue(); }

        @Override
        public int getStatistic(Statistic statistic) {
            // A statistic missing from the state gives 0, and a statistic that needs a block, item
            // or entity is read like any other, whereas Bukkit throws IllegalArgumentException for
            // those.
            return ((Map<String, Number>) data.getOrDefault("statistics", Map.of())).getOrDefault(statistic.name(), 0).intValue();
        }

        @Override
        public Location getLocation() {
            List<Number> xyz = (List<Number>) data.get("location");
            return new Location(getWorld(), xyz.get(0).doubleValue(), xyz.get(1).doubleValue(), xyz.get(2).doubleValue());
        }
    }

    /** Arguments: the state file. Console lines: a plug-in command with its arguments, or stop. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%n");
        StandInServer server = new StandInServer(Path.of(args[0]));
        File pluginsFolder = new File("plugins");
        List<JavaPlugin> plugins = new ArrayList<>();
        for (File jar : pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"))) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            plugins.add(JavaPlugin.enable(server, loader, pluginsFolder));
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            String[] arguments = Arrays.copyOfRange(words, 1, words.length);
            PluginCommand command = plugins.stream().map(plugin -> plugin.getCommand(words[0])).filter(found -> found != null).findFirst().orElse(null);
            if (command == null) System.out.println("Commande inconnue : " + words[0]);
            else server.globalRegion.submit(() -> command.execute(System.out::println, words[0], arguments)).get();
        }
        plugins.forEach(JavaPlugin::onDisable);
        System.exit(0);
    }
}
