// Stand-in for the Bukkit server API: a plugin, as the server and its scheduler see it.
package org.bukkit.plugin;

public interface Plugin {
}
