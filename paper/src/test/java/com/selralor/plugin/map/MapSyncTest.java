/*
 * Checks that MapSync copies settings sent by the service onto its WorldMap.Options, and starts
 * reading a world once the settings allow it. World a has nothing loaded, and world b has chunk
 * (2, 3) loaded. The reader lambda records each chunk read, and the poster answers null. After
 * start, settings and one tick, only b's chunk should have been read.
 */
package com.selralor.plugin.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.selralor.plugin.WorldMap;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapSyncTest {

	@Test
	void settingsCopyOntoTheOptionsAndAWorldNowAllowedIsRead(@TempDir Path dir) {
		Server server = new Server(25565);
		Bukkit.setServer(server);
		server.createWorld("a", dir.resolve("a").toFile());
		server.createWorld("b", dir.resolve("b").toFile()).getChunkAt(2, 3);
		JavaPlugin plugin = new JavaPlugin() {};
		plugin.init(server, new PluginMeta("t", "1", "t"), dir.toFile(), dir.resolve("t.jar").toFile());
		List<String> read = new CopyOnWriteArrayList<>();
		WorldMap.Options o = new WorldMap.Options();
		o.worlds = List.of("a");
		// Options start limited to world a, so b's loaded chunk is not read until the settings add
		// b.
		MapSync map = new MapSync(plugin, (w, x, z, task) -> read.add(w.getName() + " " + x + "," + z), (path, body) -> null, o, true, false);
		map.start();
		// A null settings object leaves the options as they are.
		map.settings(null);
		map.settings(JsonParser.parseString("{\"worlds\": [\"a\", \"b\"], \"playersEveryS\": 3}").getAsJsonObject());
		map.tick();
		map.stop();
		assertEquals(List.of("a", "b"), o.worlds);
		assertEquals(3, o.playersEveryS);
		// chunksPerSecond is absent from the settings, so it keeps its value of 40.
		assertEquals(40, o.chunksPerSecond);
		assertEquals(List.of("b 2,3"), read);
	}
}
