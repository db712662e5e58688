/*
 * Post-processes a generated datapack by overwriting recipe advancements so vanilla triggers no
 * longer unlock mapped recipes. It loads the recipe model for the pack's seed, falling back
 * reflectively to the client compat loader. It then reads a bundled TSV that maps recipe ids to
 * advancement paths and replaces each mapped vanilla advancement with one whose only criterion can
 * never fire. For each item id in actsAs, it writes a discovery advancement that grants every
 * mapped recipe listing that id as a physical ingredient, then a summary text file. Any failure is
 * logged, and the same Result object is returned either way.
 */
package selneza.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlocks generated recipes by physical item ID, not by vanilla equivalent.
 */
public final class Alpha25AdvancementCompat {
    private Alpha25AdvancementCompat() {
    }

    /**
     * Returns null for null input and otherwise always returns its argument, so callers can chain
     * it after generation without checking for errors.
     */
    public static DatapackGenerator262.Result rewrite(DatapackGenerator262.Result result) {
        if (result == null) {
            return null;
        }
        try {
            RuntimeRecipeIndex.Model model;
            try {
                model = RuntimeRecipeIndex.load(result.seed());
            } catch (Throwable modelError) {
                // Looked up by name and invoked reflectively, so the client class is needed only
                // at run time. If this also fails, the outer catch logs the error and nothing more
                // is written.
                Class<?> compatClass = Class.forName("selneza.client.RuntimeModelCompat");
                model = (RuntimeRecipeIndex.Model) compatClass.getMethod("load", long.class).invoke(null, result.seed());
            }
            // An absent resource gives an empty map, in which case no advancements are replaced
            // and only the summary file is written with zero counts.
            Map<String, String> parents = loadPaths();
            Path pack = result.packDir();
            int recipes = 0;
            int discoveries = 0;
            // Only recipes that have a path entry are touched; model recipes missing from the TSV
            // keep whatever advancement they had.
            for (String recipeId : model.recipes().keySet()) {
                String relative = parents.get(recipeId);
                if (relative == null) {
                    continue;
                }
                // The "minecraft:impossible" trigger never fires, so the overwritten vanilla
                // advancement can no longer grant its recipe.
                write(pack.resolve("data/minecraft/advancement").resolve(relative), "{\n  \"criteria\": {\n    \"impossible\": {\"trigger\": \"minecraft:impossible\"}\n  },\n  \"requirements\": [[\"impossible\"]]\n}\n");
                recipes++;
            }

            // Scans every recipe for every item id, so the cost grows with items times recipes.
            for (String itemId : model.actsAs().keySet()) {
                LinkedHashSet<String> unlocked = new LinkedHashSet<>();
                for (RuntimeRecipeIndex.Recipe recipe : model.recipes().values()) {
                    if (!parents.containsKey(recipe.id())) {
                        continue;
                    }
                    // Only physical ids count; an item appearing solely in an ingredient's
                    // conceptual set unlocks nothing.
                    boolean directlyUsesThisIdentity = recipe.ingredients().stream()
                            .anyMatch(ingredient -> ingredient.physical().contains(itemId));
                    if (directlyUsesThisIdentity) {
                        unlocked.add(recipe.id());
                    }
                }
                // Items that no mapped recipe accepts physically get no discovery file and are not
                // counted.
                if (unlocked.isEmpty()) {
                    continue;
                }
                // The file name flattens separators, so "minecraft:oak_planks" becomes
                // "minecraft_oak_planks.json".
                write(pack.resolve("data/selneza/advancement/discovery").resolve(safe(itemId) + ".json"), discoveryJson(itemId, unlocked));
                discoveries++;
            }

            write(pack.resolve("yellowbedsticks-alpha25-unlocks.txt"),
                    "vanilla_recipe_advancements_disabled=" + recipes
                            + "\ntransformed_discovery_advancements=" + discoveries
                            + "\nsemantics=physical item acquisition unlocks recipes that actually accept that physical item now\n");
        } catch (Throwable error) {
            System.err.println("[YellowBedSticks alpha25] recipe unlock rewrite failed: " + error);
            error.printStackTrace(System.err);
        }
        return result;
    }

    /**
     * Each line is split at its first tab: "a\tb\tc" gives key "a" and value "b\tc". Lines without
     * a tab or starting with one are skipped, and a repeated key keeps its last value.
     */
    private static Map<String, String> loadPaths() throws Exception {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        try (InputStream in = Alpha25AdvancementCompat.class.getResourceAsStream("/selneza/recipe_advancement_paths.tsv")) {
            if (in == null) {
                return result;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab <= 0) {
                        continue;
                    }
                    result.put(line.substring(0, tab), line.substring(tab + 1));
                }
            }
        }
        return result;
    }

    /**
     * Writes the advancement JSON by hand: it triggers on inventory_changed for the item and
     * rewards the given recipes in set order.
     */
    private static String discoveryJson(String itemId, Set<String> recipes) {
        StringBuilder out = new StringBuilder();
        out.append("{\n  \"parent\": \"minecraft:recipes/root\",\n");
        out.append("  \"criteria\": {\n    \"has_item\": {\n      \"conditions\": {\n        \"items\": [{\"items\": \"")
                .append(escape(itemId))
                .append("\"}]\n      },\n      \"trigger\": \"minecraft:inventory_changed\"\n    }\n  },\n");
        out.append("  \"requirements\": [[\"has_item\"]],\n  \"rewards\": {\n    \"recipes\": [");
        int index = 0;
        for (String recipe : recipes) {
            // Puts a comma before every entry except the first, so two recipes give "[\n
            // \"r1\",\n      \"r2\"\n    ]".
            if (index++ > 0) {
                out.append(',');
            }
            out.append("\n      \"").append(escape(recipe)).append("\"");
        }
        if (!recipes.isEmpty()) {
            out.append('\n');
        }
        out.append("    ]\n  }\n}\n");
        return out.toString();
    }

    /**
     * Creates missing parent folders and truncates any existing file, so each run fully replaces
     * earlier output.
     */
    private static void write(Path target, String text) throws Exception {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(target, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    private static String safe(String value) {
        return value.replace(':', '_').replace('/', '_').replace('\\', '_');
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslash added for each quote.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
