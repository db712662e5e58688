/*
 * Generates advancement JSON files under a given root directory from a RuntimeRecipeIndex model.
 * write is the only public entry point. It groups runtime recipe ids by the physical materials
 * their ingredients use. It then overwrites each indexed vanilla unlock advancement that names a
 * runtime recipe with one that can never be earned. Finally it writes one discovery advancement
 * per material, rewarding every recipe grouped under it. These steps share a single catch, so a
 * failure while disabling vanilla unlocks means no discovery files get written; errors are logged
 * and never rethrown.
 */
package selneza.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Replaces vanilla recipe unlocks: vanilla unlock advancements that reward
 * runtime recipes are overwritten with impossible ones, and one discovery
 * advancement per physical material grants every recipe that uses it.
 */
public final class RecipeUnlockCompat {
    /**
     * Classpath resource read line by line by disableVanillaUnlocks; the leading slash makes the
     * lookup absolute rather than relative to this class's package.
     */
    private static final String INDEX = "/assets/selneza/vanilla_recipe_advancement_index.tsv";

    private RecipeUnlockCompat() {
    }

    /**
     * Does nothing when either argument is null. Prints one summary line with the material count,
     * the discovery files written, the total material-to-recipe links and the vanilla files
     * overwritten; for example, two materials linked to 3 and 5 recipes give recipeLinks=8.
     */
    public static void write(Path root, RuntimeRecipeIndex.Model model) {
        if (root == null || model == null) {
            return;
        }
        try {
            final Set<String> runtimeRecipeIds = new LinkedHashSet<>(model.recipes().keySet());
            final Map<String, Set<String>> physicalMaterials = recipesByPhysical(model);
            final int disabledVanillaAdvancements = disableVanillaUnlocks(root, runtimeRecipeIds);
            final int discoveryRecords = writeDiscoveryAdvancements(root, physicalMaterials);
            final int links = physicalMaterials.values().stream().mapToInt(Set::size).sum();
            System.out.println("[YBS-UNLOCKS] alpha8m parity physical=" + physicalMaterials.size()
                    + " discoveryAdvancements=" + discoveryRecords
                    + " recipeLinks=" + links
                    + " vanillaUnlocksDisabled=" + disabledVanillaAdvancements);
        } catch (Throwable t) {
            // Catching Throwable keeps any generation failure, including a missing index resource,
            // from reaching the caller.
            System.err.println("[YBS-UNLOCKS] failed to generate corrected recipe unlocks: " + t);
            t.printStackTrace(System.err);
        }
    }

    /**
     * Keys are materials in sorted order and values are sorted recipe ids. A recipe's materials
     * are pooled across all its ingredients first, so a material used in several ingredients adds
     * the recipe only once. Blank materials and materials that are not keys of actsAs are skipped,
     * and recipes with a null id are ignored.
     */
    static Map<String, Set<String>> recipesByPhysical(RuntimeRecipeIndex.Model model) {
        final TreeMap<String, Set<String>> result = new TreeMap<>();
        for (RuntimeRecipeIndex.Recipe recipe : model.recipes().values()) {
            if (recipe == null || recipe.id() == null) {
                continue;
            }
            final LinkedHashSet<String> physical = new LinkedHashSet<>();
            for (RuntimeRecipeIndex.Ingredient ingredient : recipe.ingredients()) {
                if (ingredient == null || ingredient.physical() == null) {
                    continue;
                }
                physical.addAll(ingredient.physical());
            }
            for (String material : physical) {
                if (material == null || material.isBlank() || !model.actsAs().containsKey(material)) {
                    continue;
                }
                result.computeIfAbsent(material, unused -> new TreeSet<>()).add(recipe.id());
            }
        }
        return result;
    }

    private static int writeDiscoveryAdvancements(Path root, Map<String, Set<String>> byPhysical) throws Exception {
        int written = 0;
        for (Map.Entry<String, Set<String>> entry : byPhysical.entrySet()) {
            // A material with no recipes gets no file and is not counted.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            final String material = entry.getKey();
            // Example: minecraft:oak_planks is written to
            // data/selneza/advancement/discovery/minecraft/oak_planks.json; an id without a colon
            // is filed under minecraft.
            final String[] id = splitId(material);
            final Map<String, Object> item = new LinkedHashMap<>();
            item.put("items", material);
            final List<Object> items = new ArrayList<>();
            items.add(item);
            final Map<String, Object> conditions = new LinkedHashMap<>();
            conditions.put("items", items);
            final Map<String, Object> criterion = new LinkedHashMap<>();
            // The criterion passes once the player's inventory holds this material, which grants
            // every recipe listed in rewards.
            criterion.put("trigger", "minecraft:inventory_changed");
            criterion.put("conditions", conditions);
            final Map<String, Object> criteria = new LinkedHashMap<>();
            criteria.put("has_substitute", criterion);
            final Map<String, Object> advancement = new LinkedHashMap<>();
            advancement.put("criteria", criteria);
            advancement.put("requirements", List.of(List.of("has_substitute")));
            advancement.put("rewards", Map.of("recipes", new ArrayList<>(entry.getValue())));
            final Path output = root.resolve("data/selneza/advancement/discovery")
                    .resolve(id[0]).resolve(id[1] + ".json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, Json.write(advancement), StandardCharsets.UTF_8);
            written++;
        }
        return written;
    }

    /**
     * Returns how many files were overwritten. A line is used only if at least one of its recipe
     * ids is in the runtime set; its advancement path is then resolved under root and replaced,
     * with parent directories created as needed. Throws when the index resource is absent.
     */
    private static int disableVanillaUnlocks(Path root, Set<String> runtime) throws Exception {
        final InputStream input = RecipeUnlockCompat.class.getResourceAsStream(INDEX);
        if (input == null) {
            throw new IllegalStateException("Missing " + INDEX);
        }
        int disabled = 0;
        // Built once and serialized for every disabled file, so all of them get identical content.
        final Map<String, Object> impossible = impossibleAdvancement();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // Each index line: advancement path, a tab, then comma-separated recipe ids.
                final int tab = line.indexOf('\t');
                // Skips lines with no tab, with a tab as the first character (empty path), or with
                // a tab as the last character (no recipe list).
                if (tab <= 0 || tab >= line.length() - 1) {
                    continue;
                }
                final String advancementPath = line.substring(0, tab);
                final String[] advancementRecipes = line.substring(tab + 1).split(",");
                boolean appliesToRuntime = false;
                for (String recipe : advancementRecipes) {
                    if (runtime.contains(recipe)) {
                        appliesToRuntime = true;
                        break;
                    }
                }
                if (!appliesToRuntime) {
                    continue;
                }
                final Path output = root.resolve(advancementPath);
                Files.createDirectories(output.getParent());
                Files.writeString(output, Json.write(impossible), StandardCharsets.UTF_8);
                disabled++;
            }
        }
        return disabled;
    }

    /**
     * The minecraft:impossible trigger never fires, so an advancement replaced by this one can
     * never be completed, and it carries no rewards.
     */
    private static Map<String, Object> impossibleAdvancement() {
        final Map<String, Object> criterion = new LinkedHashMap<>();
        criterion.put("trigger", "minecraft:impossible");
        final Map<String, Object> criteria = new LinkedHashMap<>();
        criteria.put("selneza_disabled", criterion);
        final Map<String, Object> advancement = new LinkedHashMap<>();
        advancement.put("criteria", criteria);
        advancement.put("requirements", List.of(List.of("selneza_disabled")));
        return advancement;
    }

    /**
     * Splits a namespaced id at its first colon into namespace and path, then sanitizes each part:
     * "Mod:Stone/Block" becomes ["_od", "_tone/_lock"].
     */
    private static String[] splitId(String id) {
        final int colon = id.indexOf(':');
        final String namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
        final String path = colon >= 0 ? id.substring(colon + 1) : id;
        return new String[]{sanitize(namespace), sanitizePath(path)};
    }

    private static String sanitize(String value) {
        return value.replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Works like sanitize but keeps '/', so an id path with slashes becomes nested directories
     * under the namespace folder.
     */
    private static String sanitizePath(String value) {
        return value.replaceAll("[^a-z0-9_./-]", "_");
    }
}
