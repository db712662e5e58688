/*
 * Builds a RuntimeRecipeIndex.Model for a seed by merging the runtime index, when it loads, with
 * recipes from CodexData. The CodexData is also installed into CodexState on every call. Runtime
 * recipes win on id clashes, and codex recipes are converted into the runtime Recipe shape. The
 * catalog is then widened with every output and ingredient id of the merged recipes. actsAs,
 * inverse and fingerprint come from the runtime model when it loaded, otherwise from the codex
 * data.
 */
package selneza.client;

import selneza.core.RuntimeRecipeIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RuntimeModelCompat {
    private RuntimeModelCompat() {
    }

    public static RuntimeRecipeIndex.Model load(long seed) throws Exception {
        RuntimeRecipeIndex.Model base = null;
        // Any failure of the runtime index, including Errors, is swallowed and leaves base null,
        // which switches every later base-dependent choice to the codex fallback.
        try {
            base = RuntimeRecipeIndex.load(seed);
        } catch (Throwable ignored) {
        }

        CodexData structural = CodexData.load(seed);
        // Installation happens before merging and regardless of whether base loaded, so CodexState
        // always reflects the data of the latest call.
        CodexState.installData(structural);
        SortedMap<String, RuntimeRecipeIndex.Recipe> recipes = new TreeMap<>();
        if (base != null) {
            recipes.putAll(base.recipes());
        }

        // Codex recipes only fill in ids the runtime index does not already provide.
        for (CodexData.RecipeDef def : structural.recipes().values()) {
            recipes.putIfAbsent(def.id(), convert(def));
        }

        // Copies into a new TreeSet so adding recipe ids below never mutates the source model's
        // catalog.
        SortedSet<String> catalog = new TreeSet<>(base == null ? structural.catalogItems() : base.catalog());
        for (RuntimeRecipeIndex.Recipe recipe : recipes.values()) {
            catalog.add(recipe.output());
            for (RuntimeRecipeIndex.Ingredient ingredient : recipe.ingredients()) {
                catalog.addAll(ingredient.conceptual());
                catalog.addAll(ingredient.physical());
            }
        }

        // Copied into fresh TreeMaps, so callers of the returned model can change them without
        // touching base or the codex data.
        TreeMap<String, String> actsAs = new TreeMap<>(base == null ? structural.actsAs() : base.actsAs());
        TreeMap<String, String> inverse = new TreeMap<>(base == null ? structural.inverse() : base.inverse());

        return new RuntimeRecipeIndex.Model(
                seed,
                actsAs,
                inverse,
                recipes,
                catalog,
                base == null ? structural.fingerprint() : base.fingerprint()
        );
    }

    /**
     * Maps one codex recipe onto the runtime Recipe record: slots and groups both become
     * Ingredient lists, and the station picks the recipe type string.
     */
    private static RuntimeRecipeIndex.Recipe convert(CodexData.RecipeDef def) {
        List<RuntimeRecipeIndex.Ingredient> slotIngredients = new ArrayList<>();
        for (CodexData.SlotDef slot : def.slots()) {
            // An empty slot gets count 0 and a filled slot count 1, so a 3x3 grid with two blank
            // cells yields nine ingredients, seven of them with count 1.
            slotIngredients.add(new RuntimeRecipeIndex.Ingredient(slot.originals(), slot.substitutes(), slot.empty() ? 0 : 1));
        }
        List<RuntimeRecipeIndex.Ingredient> groupIngredients = new ArrayList<>();
        for (CodexData.IngredientGroup group : def.groups()) {
            // Group counts are clamped to at least 1, so a group count of 0 or -2 becomes 1.
            groupIngredients.add(new RuntimeRecipeIndex.Ingredient(group.originals(), group.substitutes(), Math.max(1, group.count())));
        }

        // Any station not listed, including a blank one, falls back to shaped or shapeless
        // crafting based on def.shaped().
        String type = switch (def.station()) {
            case "stonecutter" -> "minecraft:stonecutting";
            case "smoker" -> "minecraft:smoking";
            case "furnace" -> "minecraft:smelting";
            case "blast_furnace" -> "minecraft:blasting";
            case "smithing_table" -> "minecraft:smithing_transform";
            case "cartography_table" -> "yellowbedsticks:cartography_table";
            case "farmland" -> "yellowbedsticks:farmland";
            case "grindstone" -> "yellowbedsticks:grindstone";
            case "fletching_table" -> "yellowbedsticks:fletching_table";
            default -> def.shaped() ? "minecraft:crafting_shaped" : "minecraft:crafting_shapeless";
        };

        // Map.copyOf below throws NullPointerException on null values, so category, station and
        // transformed must all be non-null here.
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("category", def.category());
        meta.put("station", def.station());
        meta.put("transformed", def.transformed());
        // Width and height are clamped to at least 1, so a 0x0 definition is reported as 1x1.
        return new RuntimeRecipeIndex.Recipe(
                def.id(),
                type,
                def.outputId(),
                def.outputCount(),
                Math.max(1, def.width()),
                Math.max(1, def.height()),
                List.copyOf(groupIngredients),
                List.copyOf(slotIngredients),
                Map.copyOf(meta)
        );
    }
}
