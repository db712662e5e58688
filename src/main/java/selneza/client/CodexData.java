/*
 * Builds one read-only recipe index for a seed from three sources. The first is the seed's
 * crafting recipes from RuntimeRecipeIndex, whose groups pair the conceptual items with the
 * physical items that now stand for them. The second is the raw stonecutting, smoking, blasting,
 * smelting and smithing recipes, kept as they are. The third is a fixed table of field actions.
 * load puts all three, in that order, into one TreeMap keyed by recipe id, so a later put replaces
 * an earlier one with the same id. The constructor then derives an output-to-recipes index and a
 * sorted catalog of every item that is mapped, produced or consumed.
 */
package selneza.client;

import selneza.core.Json;
import selneza.core.RuntimeRecipeIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Recipe data behind the Compass, the planners and the difficulty engine: the seed's
 * runtime crafting recipes with their substitutes, the game's other recipe types as
 * they stand, and the mod's own field actions.
 */
public final class CodexData {
    /**
     * One ingredient of a recipe: originals are the conceptual items the recipe asks for,
     * substitutes the physical items accepted in their place, and count how many slots it fills,
     * for example 3 for the planks of a wooden pickaxe.
     */
    public record IngredientGroup(List<String> originals, List<String> substitutes, int count) {}

    /**
     * One grid cell in reading order, flagged empty when it asks for no item at all.
     */
    public record SlotDef(List<String> originals, List<String> substitutes, boolean empty) {}

    /**
     * transformed is true only for the crafting recipes taken from the model; every other recipe
     * is built by untransformed, so it is unshaped and laid out as one row.
     */
    public record RecipeDef(String id, String station, String category, boolean shaped, boolean transformed,
                            String outputId, int outputCount, int width, int height,
                            List<IngredientGroup> groups, List<SlotDef> slots) {}

    /**
     * Maps a raw recipe type to the station that makes it; load skips any raw recipe whose type is
     * not a key here.
     */
    private static final Map<String, String> STATIONS = Map.of(
            "minecraft:stonecutting", "stonecutter",
            "minecraft:smoking", "smoker",
            "minecraft:blasting", "blast_furnace",
            "minecraft:smelting", "furnace",
            "minecraft:smithing_transform", "smithing_table");
    /**
     * Each row holds a station, one input item and the output item of a field action; load turns
     * each row into a one-ingredient recipe.
     */
    private static final String[][] ACTIONS = {
            {"farmland", "minecraft:wheat_seeds", "minecraft:wheat"},
            {"farmland", "minecraft:beetroot_seeds", "minecraft:beetroot"},
            {"farmland", "minecraft:pumpkin_seeds", "minecraft:pumpkin"},
            {"farmland", "minecraft:melon_seeds", "minecraft:melon"},
            {"cartography_table", "minecraft:paper", "minecraft:map"}};

    private final RuntimeRecipeIndex.Model model;
    private final String sourceDescription;
    private final SortedMap<String, RecipeDef> recipes;
    private final SortedSet<String> catalogItems;
    /**
     * Output item to the ids of the recipes that make it, filled once in the constructor in
     * ascending id order, because the recipes it walks are sorted.
     */
    private final Map<String, List<String>> recipesByOutput = new HashMap<>();

    private CodexData(RuntimeRecipeIndex.Model model, String sourceDescription, SortedMap<String, RecipeDef> recipes) {
        this.model = model;
        this.sourceDescription = sourceDescription;
        this.recipes = Collections.unmodifiableSortedMap(recipes);
        // The catalog starts from every shuffled item, so mapped items are listed even if no
        // recipe names them.
        final TreeSet<String> catalog = new TreeSet<>(model.actsAs().keySet());
        for (RecipeDef recipe : recipes.values()) {
            // Several recipes can share an output, as the three iron ingot recipes do, so each
            // output keeps a list.
            recipesByOutput.computeIfAbsent(recipe.outputId(), ignored -> new ArrayList<>()).add(recipe.id());
            catalog.add(recipe.outputId());
            for (IngredientGroup group : recipe.groups()) {
                // Both sides go into the catalog, so an item reached only as a substitute still
                // shows.
                catalog.addAll(group.originals());
                catalog.addAll(group.substitutes());
            }
        }
        this.catalogItems = Collections.unmodifiableSortedSet(catalog);
    }

    public static CodexData load(long seed) throws Exception {
        final RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(seed);
        final SortedMap<String, RecipeDef> recipes = new TreeMap<>();
        for (RuntimeRecipeIndex.Recipe recipe : model.recipes().values()) {
            final List<IngredientGroup> groups = new ArrayList<>();
            for (RuntimeRecipeIndex.Ingredient ingredient : recipe.ingredients()) {
                // Conceptual items become the originals and physical items the substitutes.
                groups.add(new IngredientGroup(ingredient.conceptual(), ingredient.physical(), ingredient.count()));
            }
            final List<SlotDef> slots = new ArrayList<>();
            for (RuntimeRecipeIndex.Ingredient slot : recipe.slots()) {
                // The model marks an empty grid cell by an empty conceptual list.
                slots.add(new SlotDef(slot.conceptual(), slot.physical(), slot.conceptual().isEmpty()));
            }
            // shaped follows the recipe type's suffix, and width and height come from the model's
            // grid.
            recipes.put(recipe.id(), new RecipeDef(recipe.id(), "crafting", category(recipe.raw()),
                    recipe.type().endsWith("crafting_shaped"), true, recipe.output(), recipe.outputCount(),
                    recipe.width(), recipe.height(), List.copyOf(groups), List.copyOf(slots)));
        }

        // Runtime tags let tag references in raw recipes expand to their member items.
        final Map<String, Set<String>> tags = RuntimeRecipeIndex.runtimeTags();
        for (Map.Entry<String, Map<String, Object>> entry : RuntimeRecipeIndex.rawRecipes().entrySet()) {
            final Map<String, Object> raw = entry.getValue();
            final String station = STATIONS.get(Json.string(raw.get("type")));
            final Map<String, Object> result = Json.object(raw.get("result"));
            final String output = Json.string(result.get("id"));
            // Unknown recipe types and results without an id are dropped, not half-built.
            if (station == null || output == null) {
                continue;
            }
            // Smithing takes its three inputs in the fixed order template, base, addition; every
            // other listed station has a single ingredient.
            final List<Object> inputs = station.equals("smithing_table")
                    ? List.of(raw.get("template"), raw.get("base"), raw.get("addition"))
                    : List.of(raw.get("ingredient"));
            final List<IngredientGroup> groups = new ArrayList<>();
            for (Object input : inputs) {
                final LinkedHashSet<String> items = new LinkedHashSet<>();
                // The LinkedHashSet keeps items in first-found order and drops duplicates when two
                // tags share a member.
                RuntimeRecipeIndex.expandIngredient(input, tags, items, new HashSet<>());
                // Originals and substitutes are the same list, because these recipes are not
                // rewritten for the shuffle.
                groups.add(new IngredientGroup(List.copyOf(items), List.copyOf(items), 1));
            }
            // A missing, non-numeric or sub-one count gives 1, so a count of 0 reads as 1 while a
            // count of 2 stays 2.
            final int count = result.get("count") instanceof Number n ? Math.max(1, n.intValue()) : 1;
            recipes.put(entry.getKey(), untransformed(entry.getKey(), station, category(raw), output, count, groups));
        }

        for (String[] action : ACTIONS) {
            // The id joins the station with the output's path, so the wheat row becomes
            // selneza:farmland/wheat.
            final String id = "selneza:" + action[0] + "/" + action[2].substring(action[2].indexOf(':') + 1);
            final List<String> input = List.of(action[1]);
            recipes.put(id, untransformed(id, action[0], "misc", action[2], 1,
                    List.of(new IngredientGroup(input, input, 1))));
        }
        return new CodexData(model, RuntimeRecipeIndex.sourceDescription(), recipes);
    }

    /**
     * Builds a single-row, unshaped recipe with one slot per group, so smithing gives a 3 by 1
     * grid and a furnace recipe 1 by 1.
     */
    private static RecipeDef untransformed(String id, String station, String category, String output, int count,
                                           List<IngredientGroup> groups) {
        final List<SlotDef> slots = new ArrayList<>();
        for (IngredientGroup group : groups) {
            slots.add(new SlotDef(group.originals(), group.substitutes(), group.originals().isEmpty()));
        }
        return new RecipeDef(id, station, category, false, false, output, count, groups.size(), 1,
                List.copyOf(groups), List.copyOf(slots));
    }

    /**
     * Recipes without a category fall under misc.
     */
    private static String category(Map<String, Object> raw) {
        final String category = Json.string(raw.get("category"));
        return category == null ? "misc" : category;
    }

    public long seed() { return model.seed(); }
    public String fingerprint() { return model.fingerprint(); }
    public String sourceDescription() { return sourceDescription; }
    /**
     * Counts shuffled items, not recipe ingredients.
     */
    public int ingredientCount() { return model.actsAs().size(); }
    public int recipeCount() { return recipes.size(); }
    public SortedSet<String> catalogItems() { return catalogItems; }
    public SortedMap<String, String> actsAs() { return model.actsAs(); }
    public SortedMap<String, String> inverse() { return model.inverse(); }
    public String actsAs(String item) { return model.actsAs().get(item); }
    public SortedMap<String, RecipeDef> recipes() { return recipes; }
    public boolean isMappedIngredient(String item) { return model.actsAs().containsKey(item); }

    /**
     * Returns a copy so callers cannot alter the index; an item nothing produces gives an empty
     * list.
     */
    public List<String> recipesForOutput(String item) {
        return List.copyOf(recipesByOutput.getOrDefault(item, List.of()));
    }
}
