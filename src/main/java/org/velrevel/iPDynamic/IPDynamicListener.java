/*
 * Rejects a login as banned when the connecting address is a blacklist key, giving the mapped
 * value as the reason, unless the player's name is in the whitelist, which is checked first. Both
 * collections are kept as passed in, without copying.
 */
package org.velrevel.iPDynamic;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class IPDynamicListener implements Listener {
    private final Set<String> whitelist;
    private final Map<String, String> blacklist;

    public IPDynamicListener(Set<String> whitelist, Map<String, String> blacklist) {
        this.whitelist = whitelist;
        this.blacklist = blacklist;
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        String playerIp = event.getAddress().getHostAddress();
        // Lowercased, so whitelist entries match only if stored in lowercase.
        String playerName = event.getPlayer().getName().toLowerCase();

        // Check whitelist
        if (whitelist.contains(playerName)) {
            return; // Player is in whitelist, allow the login
        }

        // Check blacklist
        if (blacklist.containsKey(playerIp)) {
            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, "Banned: " + blacklist.get(playerIp));
        }
    }

}
