// Stand-in for the Bukkit server API: static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID uuid) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Only the server's single world is found here; Bukkit searches every loaded world.
     */
    public static World getWorld(String name) {
        return server.world.getName().equals(name) ? server.world : null;
    }

    public static void broadcastMessage(String message) {
        for (Player player : server.getOnlinePlayers()) {
            player.sendMessage(message);
        }
        server.console.sendMessage(message);
    }
}
