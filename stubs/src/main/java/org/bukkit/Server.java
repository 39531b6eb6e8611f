// Stand-in for a running Bukkit server: it loads the plug-in that plugin.yml names and takes console lines.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server implements CommandSender {
	private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final Set<String> operators = new HashSet<>();
	private final Map<String, Object> description;
	private final File pluginsFolder;
	private JavaPlugin plugin;

	public Server(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		Bukkit.server = this;
		run(this::enable);
	}

	public static void main(String[] args) throws InterruptedException {
		Server server = new Server(new File("plugins"));
		Scanner in = new Scanner(System.in);
		while(in.hasNextLine()) {
			server.console(in.nextLine());
		}
		server.stop();
	}

	public void console(String line) {
		String[] words = line.split(" ", 2);
		run(() -> {
			if(words[0].equals("join")) {
				Player player = new Player(words[1]);
				callEvent(new PlayerLoginEvent(player));
				players.put(player.getName(), player);
				callEvent(new PlayerJoinEvent(player));
			} else if(words[0].equals("respawn")) {
				callEvent(new PlayerRespawnEvent(players.get(words[1])));
			} else if(words[0].endsWith(":")) {
				Player player = players.get(words[0].replace(":", ""));
				if(words[1].startsWith("/")) {
					dispatchCommand(player, words[1].substring(1));
				} else {
					callEvent(new AsyncPlayerChatEvent(player));
				}
			} else {
				dispatchCommand(this, line);
			}
		});
	}

	//At the end of input: onDisable, then the tasks already scheduled.
	public void stop() throws InterruptedException {
		run(plugin::onDisable);
		mainThread.shutdown();
		mainThread.awaitTermination(1, TimeUnit.MINUTES);
	}

	//Runs the task on the main thread; an error is printed and the console goes on.
	private void run(Runnable task) {
		try {
			mainThread.submit(task).get();
		} catch(ExecutionException | InterruptedException e) {
			System.out.println("Error: " + (e.getCause() == null ? e : e.getCause()));
		}
	}

	private void enable() {
		String name = (String) description.get("name");
		try {
			plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		plugin.init(this, name, new File(pluginsFolder, name));
		plugin.onEnable();
	}

	private void callEvent(Object event) {
		for(EventPriority priority : EventPriority.values()) {
			for(Listener listener : listeners) {
				for(Method method : listener.getClass().getMethods()) {
					EventHandler handler = method.getAnnotation(EventHandler.class);
					if(handler != null && handler.priority() == priority && method.getParameterTypes()[0].isInstance(event)) {
						try {
							method.invoke(listener, event);
						} catch(ReflectiveOperationException e) {
							// A handler's exception stops the remaining handlers and the console
							// line, which is then printed as an error; Bukkit instead logs it and
							// calls the other handlers.
							throw new IllegalStateException(e.getCause());
						}
					}
				}
			}
		}
	}

	private Map<String, Map<String, Object>> section(String key) {
		return (Map<String, Map<String, Object>>) description.getOrDefault(key, Map.of());
	}

	public void dispatchCommand(CommandSender sender, String line) {
		String[] args = line.split(" ");
		if(args[0].equals("say")) {
			String text = "[Server] " + line.substring(4);
			players.values().forEach(player -> player.sendMessage(text));
			sendMessage(text);
		} else if(args[0].equals("op")) {
			operators.add(args[1]);
		} else if(args[0].equals("reload")) {
			plugin.onDisable();
			listeners.clear();
			enable();
		} else {
			for(String name : section("commands").keySet()) {
				// Only command names are matched; aliases declared in plugin.yml are not looked up
				// here, unlike Bukkit.
				if(name.equalsIgnoreCase(args[0])) {
					//When onCommand answers false, the sender gets the command's usage.
					if(!plugin.onCommand(sender, new Command(name), args[0], Arrays.copyOfRange(args, 1, args.length))) {
						sender.sendMessage(((String) section("commands").get(name).get("usage")).replace("<command>", args[0]));
					}
					return;
				}
			}
			sender.sendMessage("Unknown command: /" + line);
		}
	}

	public boolean isOp(String name) {
		return operators.contains(name);
	}

	public String getPermissionDefault(String permission) {
		return String.valueOf(section("permissions").getOrDefault(permission, Map.of()).getOrDefault("default", "op"));
	}

	public Server getPluginManager() {
		return this;
	}

	public Server getScheduler() {
		return this;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// The plugin argument is ignored, so reload clears every listener rather than only those
		// of one plug-in as Bukkit does.
		listeners.add(listener);
	}

	public void scheduleSyncDelayedTask(Plugin plugin, Runnable task, long ticks) {
		mainThread.schedule(task, ticks * 50, TimeUnit.MILLISECONDS);
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}
}
