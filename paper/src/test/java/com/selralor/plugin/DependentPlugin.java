/*
 * A plug-in that reaches Selralor only through the SelralorApi service. Each run of its dependent
 * command looks the service up, may mark a block changed or hide a player on the map, and then
 * replies with the verified flag, the map flag and the listing URL.
 */
package com.selralor.plugin;

import com.selralor.api.SelralorApi;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** Test-only: another plug-in that drives Selralor through SelralorApi, as its javadoc shows. */
public final class DependentPlugin extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("dependent").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] a) {
        // The service is looked up on every command rather than kept from onEnable.
        SelralorApi selralor = Bukkit.getServicesManager().load(SelralorApi.class);
        // Every action works on the first world the server lists.
        World world = Bukkit.getWorlds().get(0);
        // The first argument picks the action; any other word, such as show, only prints the state
        // line.
        if (a[0].equals("changed")) {
            selralor.markChanged(new Location(world, Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
        } else if (a[0].equals("hide")) {
            selralor.setHiddenOnMap(Bukkit.getServer().getPlayerExact(a[1]).getUniqueId(), true);
        }
        // The state is printed after either action, so the reply reflects the state just after
        // that call.
        sender.sendMessage("verified=" + selralor.isVerified() + " map=" + selralor.isMapActive() + " url=" + selralor.listingUrl());
        return true;
    }
}
