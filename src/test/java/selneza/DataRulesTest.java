/*
 * Pins down the data rules the mod's other jobs build on. The seed's shuffle must be a permutation
 * with no item mapped to itself, and the same seed must give the same fingerprint. The generated
 * datapack must rewrite crafting ingredients onto physical items while leaving smelting alone.
 * Unlock advancements must add one discovery per material and disable only runtime recipe unlocks.
 * CodexData must keep the shuffle and give each recipe its station, groups, slots and counts. Each
 * test loads its own seed, so the tests do not share state.
 */
package selneza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import selneza.client.CodexData;
import selneza.core.DatapackGenerator262;
import selneza.core.Json;
import selneza.core.RecipeUnlockCompat;
import selneza.core.RuntimeRecipeIndex;

/** The rules the jobs rest on: the shuffle, the datapack and unlock rewrites, CodexData. */
class DataRulesTest {
    @TempDir
    Path folder;

    @Test
    void theShuffleIsAPermutationWithoutFixedPointsKeyedBySeed() throws Exception {
        RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(7L);
        // Keys and values being the same set, together with the inverse check below, make actsAs a
        // permutation of the shuffled items.
        assertEquals(model.actsAs().keySet(), new HashSet<>(model.actsAs().values()));
        model.actsAs().forEach((physical, conceptual) -> {
            // No item may act as itself, so the shuffle has no fixed points.
            assertNotEquals(physical, conceptual);
            assertEquals(physical, model.inverse().get(conceptual));
        });
        assertTrue(model.actsAs().containsKey("minecraft:oak_log"), "tag members take part");
        assertFalse(model.actsAs().containsKey("minecraft:raw_iron"), "only crafting ingredients take part");
        // Seed 7 loaded twice must give one fingerprint, and seed 8 another.
        assertEquals(model.fingerprint(), RuntimeRecipeIndex.load(7L).fingerprint());
        assertNotEquals(model.fingerprint(), RuntimeRecipeIndex.load(8L).fingerprint());
    }

    @Test
    void theDatapackRewritesCraftingIngredientsOntoPhysicalItems() throws Exception {
        // Generation runs for a server over the temporary folder with seed 9, and the expected ids
        // come from seed 9's own inverse map.
        DatapackGenerator262.Result result = DatapackGenerator262.generate(new IntegratedServer(folder, 9L));
        Map<String, String> inverse = RuntimeRecipeIndex.load(9L).inverse();
        Path recipes = result.packDir().resolve("data/minecraft/recipe");

        assertEquals(inverse.get("minecraft:wheat"), Json.object(recipe(recipes, "bread").get("key")).get("#"));
        // The smoker's key lists the physical items for oak and birch logs, which shows that a tag
        // inside a tag was expanded.
        assertEquals(List.of(inverse.get("minecraft:oak_log"), inverse.get("minecraft:birch_log")),
                Json.object(recipe(recipes, "smoker").get("key")).get("#"), "nested tags expand");
        // Eight entries, four scrap then four gold, so each counted ingredient is written once per
        // slot on its physical item.
        assertEquals(List.of(inverse.get("minecraft:netherite_scrap"), inverse.get("minecraft:netherite_scrap"),
                        inverse.get("minecraft:netherite_scrap"), inverse.get("minecraft:netherite_scrap"),
                        inverse.get("minecraft:gold_ingot"), inverse.get("minecraft:gold_ingot"),
                        inverse.get("minecraft:gold_ingot"), inverse.get("minecraft:gold_ingot")),
                recipe(recipes, "netherite_ingot").get("ingredients"));
        assertFalse(Files.exists(recipes.resolve("stone.json")), "smelting stays vanilla");
        // An id outside the shuffle passes through transformedIngredient unchanged.
        assertEquals("minecraft:not_in_the_shuffle",
                RuntimeRecipeIndex.transformedIngredient("minecraft:not_in_the_shuffle", Map.of(), inverse));
    }

    @Test
    void unlocksGetOneDiscoveryPerMaterialAndOnlyRuntimeRecipeUnlocksAreDisabled() throws Exception {
        RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(10L);
        RecipeUnlockCompat.write(folder, model);

        String wheat = model.inverse().get("minecraft:wheat");
        // substring(10) drops the ten-character minecraft: prefix, so the file is named after the
        // physical item's path.
        Path discovery = folder.resolve("data/selneza/advancement/discovery/minecraft/" + wheat.substring(10) + ".json");
        Map<String, Object> advancement = Json.object(Json.parse(Files.readString(discovery)));
        assertEquals(List.of("minecraft:bread"), Json.object(advancement.get("rewards")).get("recipes"));
        try (var files = Files.list(discovery.getParent())) {
            // One discovery file per shuffled item.
            assertEquals(model.actsAs().size(), files.count());
        }
        Path recipes = folder.resolve("data/minecraft/advancement/recipes");
        // Runtime crafting unlocks are disabled through an impossible criterion, while smelting
        // unlocks such as cooked beef and iron from raw iron get no file and keep their vanilla
        // advancements.
        assertTrue(Files.readString(recipes.resolve("food/bread.json")).contains("minecraft:impossible"));
        assertFalse(Files.exists(recipes.resolve("food/cooked_beef.json")));
        assertFalse(Files.exists(recipes.resolve("misc/iron_ingot_from_smelting_raw_iron.json")));
    }

    @Test
    void codexDataKeepsTheShuffleAndGivesEachRecipeItsStationAndGroups() throws Exception {
        CodexData data = CodexData.load(11L);
        RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(11L);
        // CodexData must carry the very model a fresh load of the same seed gives.
        assertEquals(model.fingerprint(), data.fingerprint());
        assertEquals(model.actsAs(), data.actsAs());

        CodexData.RecipeDef pickaxe = data.recipes().get("minecraft:wooden_pickaxe");
        assertEquals("crafting", pickaxe.station());
        assertTrue(pickaxe.transformed() && pickaxe.shaped());
        CodexData.IngredientGroup planks = pickaxe.groups().getFirst();
        assertEquals(List.of("minecraft:oak_planks", "minecraft:birch_planks"), planks.originals());
        assertEquals(List.of(model.inverse().get("minecraft:oak_planks"), model.inverse().get("minecraft:birch_planks")),
                planks.substitutes());
        // The pickaxe needs three planks and two sticks, so the groups count slots rather than
        // distinct items.
        assertEquals(3, planks.count());
        assertEquals(2, pickaxe.groups().get(1).count());
        // Grid cells in reading order: the top row is all planks, and below it only the middle
        // column holds sticks, so cells 3, 5, 6 and 8 are empty.
        assertEquals(List.of(false, false, false, true, false, true, true, false, true),
                pickaxe.slots().stream().map(CodexData.SlotDef::empty).toList());

        assertEquals("stonecutter", data.recipes().get("minecraft:stone_slab_from_stone_stonecutting").station());
        // Stonecutting keeps the result count of 2 from its raw recipe.
        assertEquals(2, data.recipes().get("minecraft:stone_slab_from_stone_stonecutting").outputCount());
        assertEquals("smoker", data.recipes().get("minecraft:cooked_beef_from_smoking").station());
        assertEquals("furnace", data.recipes().get("minecraft:stone").station());
        CodexData.RecipeDef charcoal = data.recipes().get("minecraft:charcoal");
        assertFalse(charcoal.transformed());
        assertEquals(List.of("minecraft:oak_log", "minecraft:birch_log"), charcoal.groups().getFirst().substitutes());
        CodexData.RecipeDef smithing = data.recipes().get("minecraft:netherite_pickaxe_smithing");
        assertEquals("smithing_table", smithing.station());
        assertEquals(List.of(List.of("minecraft:netherite_upgrade_smithing_template"), List.of("minecraft:diamond_pickaxe"),
                List.of("minecraft:netherite_ingot")), smithing.groups().stream().map(CodexData.IngredientGroup::originals).toList());
        // Recipes from all sources are indexed by output together.
        assertEquals(3, data.recipesForOutput("minecraft:iron_ingot").size());

        CodexData.RecipeDef wheat = data.recipes().get(data.recipesForOutput("minecraft:wheat").getFirst());
        assertEquals("farmland", wheat.station());
        assertEquals(List.of("minecraft:wheat_seeds"), wheat.groups().getFirst().originals());
        // Maps also have other recipes, so the selneza: prefix picks out the field action.
        assertEquals("cartography_table", data.recipes().get(data.recipesForOutput("minecraft:map").stream()
                .filter(id -> id.startsWith("selneza:")).findFirst().orElseThrow()).station());
        // Pumpkin comes from a field action, raw iron only from a smelting input (it is not
        // shuffled), and the netherite pickaxe from a smithing output.
        assertTrue(data.catalogItems().containsAll(List.of("minecraft:pumpkin", "minecraft:raw_iron", "minecraft:netherite_pickaxe")));
    }

    private static Map<String, Object> recipe(Path recipes, String name) throws Exception {
        return Json.object(Json.parse(Files.readString(recipes.resolve(name + ".json"))));
    }
}
