/*
 * Lets a selection plugin hand back a player's selected coordinates as a list, together with an
 * optional message for the player; getVectors itself may return null.
 */
package net.welsarel.mc.watchfox.interfacer;

import java.util.ArrayList;

import net.welsarel.mc.watchfox.database.SearchParameters;

import org.jetbrains.annotations.Nullable;

public interface WorldEditInterfacer {
    @Nullable
    public WEIResult getVectors(String player);
    /**
     * Either field may be null, as the constructor's annotations allow.
     */
    public static class WEIResult {
        public final ArrayList<SearchParameters.ThreeDimCoord> vectors;
        public final String message;
        public WEIResult(@Nullable ArrayList<SearchParameters.ThreeDimCoord> vectors, @Nullable String message) {
            this.vectors = vectors;
            this.message = message;
        }
    }
}
