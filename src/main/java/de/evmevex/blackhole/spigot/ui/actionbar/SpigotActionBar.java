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
        if ((player != null)) {
            // Only players listed in toggleActionbar receive the message. Offline names and other
            // players are skipped silently.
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

            // The CraftBukkit package ends in the version tag, e.g.
            // "org.bukkit.craftbukkit.v1_8_R3" gives "v1_8_R3".
            String v = Bukkit.getServer().getClass().getPackage().getName();
            v = v.substring(v.lastIndexOf(".") + 1);

            // Servers other than 1.8 and 1.9 use the Spigot ACTION_BAR API. 1.8 and 1.9 build the
            // chat packet through reflection.
            if (!v.startsWith("v1_9_R") && !v.startsWith("v1_8_R")) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
            } else {
                try {
                    Class<?> c_PlayerClass = Class.forName("org.bukkit.craftbukkit." + v + ".entity.CraftPlayer");
                    Object p = c_PlayerClass.cast(player);
                    Class<?> c_PacketClass = Class.forName("net.minecraft.server." + v + ".PacketPlayOutChat");
                    Class<?> c_PlayerConnectionClass = Class.forName("net.minecraft.server." + v + ".Packet");
                    // On v1_8_R1 the component is built from JSON via ChatSerializer.a(String);
                    // the other versions construct ChatComponentText directly.
                    Class<?> c_ChatComponentClass = Class.forName("net.minecraft.server." + v + (v.equalsIgnoreCase("v1_8_R1") ? ".ChatSerializer" : ".ChatComponentText"));
                    Class<?> c_IChatComponentClass = Class.forName("net.minecraft.server." + v + ".IChatBaseComponent");
                    Method method = null;
                    Object cbc = null;
                    if (v.equalsIgnoreCase("v1_8_R1")) {
                        method = c_ChatComponentClass.getDeclaredMethod("a", String.class);
                    }

                    cbc = v.equalsIgnoreCase("v1_8_R1") ? c_IChatComponentClass.cast(method.invoke(c_ChatComponentClass, "{'text': '" + message + "'}")) : c_ChatComponentClass.getConstructor(String.class).newInstance(message);

                    // Chat position byte 2 puts the message in the action bar instead of the chat
                    // window.
                    Object ppoc = c_PacketClass.getConstructor(c_IChatComponentClass, byte.class).newInstance(cbc, (byte) 2);
                    Object h = c_PlayerClass.getDeclaredMethod("getHandle").invoke(p);
                    Object pc = h.getClass().getDeclaredField("playerConnection").get(h);
                    pc.getClass().getDeclaredMethod("sendPacket", c_PlayerConnectionClass).invoke(pc, ppoc);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
