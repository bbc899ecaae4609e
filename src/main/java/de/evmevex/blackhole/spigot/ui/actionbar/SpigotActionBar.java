/*
 * Sends action bar messages to players who appear in the plugin's toggle set. Per-player sends
 * look the player up by name and skip those offline or not toggled; announcements repeat that for
 * every online player. Delivery uses the Spigot chat API on most servers. On 1.8 and 1.9 servers
 * it builds and sends a chat packet through reflection on the version-specific server classes.
 */
package de.evmevex.blackhole.spigot.ui.actionbar;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.ui.actionbar.ActionBarUI;
import de.evmevex.blackhole.spigot.EvmeVex;

import java.lang.reflect.Method;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SpigotActionBar extends ActionBarUI {

    public SpigotActionBar(EvmeVexInterface evmeVexInterface) {
        super(evmeVexInterface);
    }

    @Override
    public void sendActionbar(String playerName, String message) {
        Player player = Bukkit.getPlayer(playerName);
        if (player != null) {
            // Only names present in EvmeVex.toggleActionbar receive messages, matched against the
            // player's current name.
            if (EvmeVex.toggleActionbar.contains(player.getName()))
                ActionBarUtil.sendActionbar(player, message);
        }
    }

    @Override
    public void announceActionbar(String message) {
        Bukkit.getOnlinePlayers().forEach(player -> sendActionbar(player.getName(), message));
    }

    public static class ActionBarUtil {

        public static void sendActionbar(Player player, String message) {
            if (player == null || message == null) return;

            String version = Bukkit.getServer().getClass().getPackage().getName();
            // The last segment of the server package name is the version tag, e.g. v1_8_R3.
            version = version.substring(version.lastIndexOf(".") + 1);

            // Tags other than v1_8_R* and v1_9_R* go through the Spigot API; those two fall back
            // to raw packets.
            if (!version.startsWith("v1_9_R") && !version.startsWith("v1_8_R")) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
            } else {
                try {
                    Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
                    Object craftPlayer = craftPlayerClass.cast(player);
                    Class<?> packetPlayOutChatClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutChat");
                    Class<?> packetClass = Class.forName("net.minecraft.server." + version + ".Packet");
                    // On v1_8_R1 the component is built by passing JSON to the serializer's a
                    // method; later versions construct ChatComponentText directly.
                    Class<?> chatComponentClass = Class.forName("net.minecraft.server." + version + (version.equalsIgnoreCase("v1_8_R1") ? ".ChatSerializer" : ".ChatComponentText"));
                    Class<?> chatBaseComponentClass = Class.forName("net.minecraft.server." + version + ".IChatBaseComponent");
                    Method method = null;
                    if (version.equalsIgnoreCase("v1_8_R1")) {
                        method = chatComponentClass.getDeclaredMethod("a", String.class);
                    }

                    // method is set only on v1_8_R1, which is the only branch that invokes it.
                    Object chatComponent = version.equalsIgnoreCase("v1_8_R1") ? chatBaseComponentClass.cast(method.invoke(chatComponentClass, "{'text': '" + message + "'}")) : chatComponentClass.getConstructor(String.class).newInstance(message);

                    // Chat position byte 2 places the message in the action bar instead of the
                    // chat window.
                    Object packet = packetPlayOutChatClass.getConstructor(chatBaseComponentClass, byte.class).newInstance(chatComponent, (byte) 2);
                    Object handle = craftPlayerClass.getDeclaredMethod("getHandle").invoke(craftPlayer);
                    // The packet is written through the connection field of the player's
                    // server-side handle.
                    Object playerConnection = handle.getClass().getDeclaredField("playerConnection").get(handle);
                    playerConnection.getClass().getDeclaredMethod("sendPacket", packetClass).invoke(playerConnection, packet);
                } catch (Exception ex) {
                    // Any reflection failure is printed and the message is dropped, so the
                    // exception never reaches the caller.
                    ex.printStackTrace();
                }
            }
        }
    }
}
