// Stand-in for the Bukkit server API: a connected player.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getName();

    InetSocketAddress getAddress();

    void kickPlayer(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    Location getLocation();
}
