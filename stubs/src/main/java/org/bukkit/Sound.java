// Stand-in for the Bukkit server API: the sounds a plugin plays to a player.
package org.bukkit;

public enum Sound {
    ENTITY_CAT_AMBIENT
}
