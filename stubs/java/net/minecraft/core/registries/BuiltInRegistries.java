// Stand-in for Minecraft (not the real game): the item registry holds the stand-in game's items,
// those of its game data under data/minecraft and the few more that the game shows.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * An item registry built from a fixed list of paths, with one new Item per path under minecraft,
 * looked up by id and by item.
 */
public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry(
            "oak_log", "birch_log", "oak_planks", "birch_planks", "stick", "bamboo", "crafting_table", "chest",
            "wooden_pickaxe", "wooden_hoe", "cobblestone", "cobbled_deepslate", "stone", "smooth_stone",
            "stone_bricks", "stone_slab", "stone_pickaxe", "stone_hoe", "furnace", "smoker", "blast_furnace",
            "stonecutter", "raw_iron", "iron_ingot", "iron_block", "compass", "redstone", "coal", "charcoal",
            "torch", "wheat", "bread", "beef", "cooked_beef", "sugar_cane", "paper", "map", "cartography_table",
            "smithing_table", "diamond", "diamond_pickaxe", "netherite_upgrade_smithing_template", "netherite_ingot",
            "netherite_scrap", "gold_ingot", "netherite_pickaxe", "wheat_seeds", "beetroot_seeds", "beetroot",
            "pumpkin_seeds", "pumpkin", "melon_seeds", "melon", "farmland", "spyglass", "barrier");

    private BuiltInRegistries() {
    }

    public static final class ItemRegistry {
        private final Map<Identifier, Item> byId = new LinkedHashMap<>();
        private final Map<Item, Identifier> byItem = new LinkedHashMap<>();

        private ItemRegistry(String... paths) {
            for (String path : paths) {
                Item item = new Item();
                byId.put(Identifier.fromNamespaceAndPath("minecraft", path), item);
                byItem.put(item, Identifier.fromNamespaceAndPath("minecraft", path));
            }
        }

        public boolean containsKey(Identifier id) {
            return byId.containsKey(id);
        }

        /**
         * An unknown id gives null in this stub, unlike Minecraft's item registry, which gives
         * air.
         */
        public Item getValue(Identifier id) {
            return byId.get(id);
        }

        public Identifier getKey(Item item) {
            return byItem.get(item);
        }
    }
}
