// Stand-in for the Bukkit API: a player on the stand-in server, whose messages go to standard output.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;

public class Player implements CommandSender, Metadatable {
	private final String name;
	private final Map<String, MetadataValue> metadata = new HashMap<>();

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	//The console's op makes a player an operator, online or not.
	public boolean isOp() {
		return Bukkit.getServer().isOp(name);
	}

	//By the permission's default in plugin.yml; one it does not declare is for operators alone.
	public boolean hasPermission(String permission) {
		switch(Bukkit.getServer().getPermissionDefault(permission)) {
			case "true": return true;
			case "false": return false;
			case "not op": return !isOp();
			default: return isOp();
		}
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}

	public void setMetadata(String key, MetadataValue value) {
		metadata.put(key, value);
	}

	public List<MetadataValue> getMetadata(String key) {
		return metadata.containsKey(key) ? List.of(metadata.get(key)) : List.of();
	}
}
