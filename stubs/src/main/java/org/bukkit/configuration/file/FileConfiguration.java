// Stand-in for the Bukkit API: a YAML settings file, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Object root;

	public FileConfiguration(File file) {
		try(Reader in = Files.newBufferedReader(file.toPath())) {
			root = new Yaml().load(in);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	//A dotted path such as misspells.GRIEFING reaches into nested sections.
	private Object get(String path) {
		Object value = root;
		for(String key : path.split("\\.")) {
			value = value instanceof Map<?, ?> section ? section.get(key) : null;
		}
		return value;
	}

	public List<?> getList(String path) {
		return (List<?>) get(path);
	}

	public int getInt(String path) {
		return get(path) instanceof Number number ? number.intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean value && value;
	}

	public String getString(String path) {
		return (String) get(path);
	}
}
