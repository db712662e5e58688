// Stand-in for Minecraft (not the real game): an item type of the registry.
package net.minecraft.world.item;

public class Item {
    public ItemStack getDefaultInstance() {
        return new ItemStack(this, 1);
    }
}
