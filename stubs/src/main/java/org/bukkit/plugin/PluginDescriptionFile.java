/* Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile: what a plug-in's plugin.yml says. */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

import standin.StandInYaml;

public final class PluginDescriptionFile {
	private final String name;
	private final String main;
	private final String version;
	private List<String> authors = new ArrayList<>();
	private List<String> depend = new ArrayList<>();
	private List<String> softDepend = new ArrayList<>();
	private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
	private List<Permission> permissions = new ArrayList<>();

	public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
		name = pluginName;
		version = pluginVersion;
		main = mainClass;
	}

	@SuppressWarnings("unchecked")
	public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
		Map<String, Object> map;
		try {
			map = StandInYaml.read(stream);
		} catch (IOException | RuntimeException e) {
			throw new InvalidDescriptionException(e, "plugin.yml could not be read");
		}
		// The name is kept as written here; Bukkit rejects names with characters other than
		// letters, digits, space, underscore, dot or dash, turns spaces into underscores and
		// refuses a main class starting with org.bukkit.
		name = text(map, "name", true);
		main = text(map, "main", true);
		version = text(map, "version", true);
		authors = list(map.get("authors"));
		if (map.get("author") != null) {
			authors.add(0, map.get("author").toString());
		}
		// A single value becomes a one-item list here, while Bukkit requires a YAML list for
		// depend and softdepend and reports another type as invalid.
		depend = list(map.get("depend"));
		softDepend = list(map.get("softdepend"));
		if (map.get("commands") instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) map.get("commands")).entrySet()) {
				Map<String, Object> command = new LinkedHashMap<>();
				if (e.getValue() instanceof Map) {
					command.putAll((Map<String, Object>) e.getValue());
				}
				if (command.containsKey("aliases")) {
					command.put("aliases", list(command.get("aliases")));
				}
				commands.put(e.getKey(), command);
			}
		}
		PermissionDefault fallback = map.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
				: PermissionDefault.getByName(map.get("default-permission").toString());
		if (map.get("permissions") instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) map.get("permissions")).entrySet()) {
				Map<String, Object> perm = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue()
						: Collections.<String, Object>emptyMap();
				Map<String, Boolean> children = new LinkedHashMap<>();
				Object kids = perm.get("children");
				if (kids instanceof Map) {
					for (Map.Entry<String, Object> kid : ((Map<String, Object>) kids).entrySet()) {
						children.put(kid.getKey(), !"false".equalsIgnoreCase(String.valueOf(kid.getValue())));
					}
				} else {
					for (String kid : list(kids)) {
						children.put(kid, true);
					}
				}
				PermissionDefault def = perm.get("default") == null ? fallback
						: PermissionDefault.getByName(perm.get("default").toString());
				permissions.add(new Permission(e.getKey(), (String) perm.get("description"), def, children));
			}
		}
	}

	private static String text(Map<String, Object> map, String key, boolean required)
			throws InvalidDescriptionException {
		Object value = map.get(key);
		if (value == null && required) {
			throw new InvalidDescriptionException(null, key + " is not defined");
		}
		return value == null ? null : value.toString();
	}

	private static List<String> list(Object value) {
		List<String> result = new ArrayList<>();
		if (value instanceof List) {
			for (Object o : (List<?>) value) {
				result.add(o.toString());
			}
		} else if (value != null && !value.toString().isEmpty()) {
			result.add(value.toString());
		}
		return result;
	}

	public String getName() {
		return name;
	}

	public String getMain() {
		return main;
	}

	public String getVersion() {
		return version;
	}

	public String getFullName() {
		return name + " v" + version;
	}

	public List<String> getDepend() {
		return depend;
	}

	public List<String> getSoftDepend() {
		return softDepend;
	}

	/**
	 * Command name to its keys (description, usage, aliases as a list, permission, permission-message).
	 */
	public Map<String, Map<String, Object>> getCommands() {
		return commands;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}
}
