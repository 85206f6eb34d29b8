// Stand-in for the Bukkit server API: a place in a world. The stand-in server has no world, so
// a location carries nothing.
package org.bukkit;

public class Location {
}
