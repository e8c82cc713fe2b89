package gg.dalvovik.minecraft.spigot;

import gg.dalvovik.minecraft.core.ChatFormat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class DalvovikSpigotCommand implements CommandExecutor {
  private final DalvovikSpigotPlugin plugin;

  DalvovikSpigotCommand(final DalvovikSpigotPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(
      final CommandSender sender,
      final Command command,
      final String label,
      final String[] arguments
  ) {
    // The permission check comes first, so senders without it never see usage text.
    if (!sender.hasPermission("dalvovik.admin")) {
      send(sender, "§cYou do not have permission.");
      return true;
    }
    // Needs exactly one argument, case-insensitive. Every path returns true, so Bukkit never
    // prints its own usage message.
    if (arguments.length == 1 && "status".equalsIgnoreCase(arguments[0])) {
      send(sender, plugin.statusLine());
      return true;
    }
    if (arguments.length == 1 && "reload".equalsIgnoreCase(arguments[0])) {
      send(sender, plugin.reloadConnector());
      return true;
    }
    send(sender, ChatFormat.usage(label));
    return true;
  }

  private static void send(final CommandSender sender, final String message) {
    sender.sendMessage("§8[§dDalvovik§8]§r " + message);
  }
}
