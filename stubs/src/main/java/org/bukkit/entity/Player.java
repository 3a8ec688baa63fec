// Stand-in for the Bukkit server API: an online player. What reaches the player is printed by the
// server with the player's name in front.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private final Set<Player> hidden = new LinkedHashSet<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            print(type.name().toLowerCase().replace('_', ' ') + ": " + BaseComponent.toPlainText(components));
        }
    }

    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.location = location;
    }

    private void print(String line) {
        server.print("[" + name + "] " + line);
    }

    public String getName() {
        return name;
    }

    /**
     * As an offline-mode server makes it, so the same name keeps the same id after a restart.
     */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location location) {
        this.location = location.clone();
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade and stay times are ignored; only the text is printed.
        print("title: " + title + " / " + subtitle);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public void hidePlayer(JavaPlugin plugin, Player other) {
        hidden.add(other);
    }

    public void showPlayer(JavaPlugin plugin, Player other) {
        hidden.remove(other);
    }

    public Set<Player> getHidden() {
        return hidden;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An operator passes every check here, unlike Bukkit, where a permission registered with a
        // false default is denied even to operators.
        return op || server.isDefaultPermission(permission);
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }
}
