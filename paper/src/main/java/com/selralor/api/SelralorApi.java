package com.selralor.api;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Drive Selralor's Live Map from another plugin:
 *
 * <pre>{@code
 * SelralorApi selralor = Bukkit.getServicesManager().load(SelralorApi.class);
 * if (selralor != null) {
 *     selralor.markChanged(newlyBuiltRegion);
 *     selralor.setHiddenOnMap(playerId, true);
 * }
 * }</pre>
 *
 * This interface is the contract: its shape is what {@link #API_VERSION} versions. A change to
 * it that breaks a dependent plugin's build has to bump {@link #API_VERSION}.
 */
public interface SelralorApi {

    /** The version of this contract. */
    int API_VERSION = 1;

    /**
     * Re-draw the live map chunk containing this location. Call after building there.
     */
    void markChanged(Location location);

    /** Re-draw one chunk of a world. */
    void markChanged(World world, int chunkX, int chunkZ);

    /** Re-draw a block of chunks, bounds inclusive. */
    void markChanged(World world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ);

    /** Hide or show one player's dot on the live map. */
    void setHiddenOnMap(UUID playerId, boolean hidden);

    /** Whether the live map module is on and running. */
    boolean isMapActive();

    /** The web listing's URL. */
    String listingUrl();

    /** Whether this server is verified. */
    boolean isVerified();
}
