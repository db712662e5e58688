// Stand-in for Minecraft (not the real game). Only where this class lives matters: the game data
// (data/minecraft/recipe, data/minecraft/tags/item) sits beside it, as it does in the game's jar.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }
}
