// Stand-in for Minecraft (not the real game): the client's player, only as far as its inventory.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer {
    private final Inventory inventory = new Inventory();

    public Inventory getInventory() {
        return inventory;
    }
}
