/*
 * Reads the game's built-in recipe and item tag JSON from wherever net.minecraft.SharedConstants
 * was loaded, either a directory or a jar, and turns it into a seeded substitution model. load
 * collects every item that a shaped or shapeless crafting recipe can accept and permutes them into
 * one cycle, so that each item stands in for another. It then rewrites each crafting recipe so its
 * ingredients list the physical items that act as the ones the recipe names. The other public
 * loaders expose the raw tags and recipes; each call re-reads all data files, and load reads the
 * source twice.
 */
package selneza.core;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Builds the seed-scoped replacement model: a cyclic permutation of all
 * crafting ingredient items and the vanilla crafting recipes rewritten onto it.
 */
public final class RuntimeRecipeIndex {
    /**
     * conceptual holds the item ids the recipe accepts after tag expansion; physical holds, in the
     * same order, the items that act as them, skipping ids with no mapping. count is the cell
     * total for a shaped key, 1 for a shapeless ingredient or a filled slot, and 0 for an empty
     * slot.
     */
    public record Ingredient(List<String> conceptual, List<String> physical, int count) {}

    /**
     * slots is the row-major width-by-height grid, with empty entries for blank cells. ingredients
     * holds one entry per distinct shaped key or per shapeless ingredient, minus any that expand
     * to nothing.
     */
    public record Recipe(String id, String type, String output, int outputCount, int width, int height,
                         List<Ingredient> ingredients, List<Ingredient> slots, Map<String, Object> raw) {}

    /**
     * actsAs maps each physical item to the item it stands in for, and inverse is its reverse.
     * catalog holds every permuted item plus every recipe output and substitute, and fingerprint
     * identifies the mapping.
     */
    public record Model(long seed, SortedMap<String, String> actsAs, SortedMap<String, String> inverse,
                        SortedMap<String, Recipe> recipes, SortedSet<String> catalog, String fingerprint) {
        /**
         * Linear scan over all recipes in id order.
         */
        public List<Recipe> recipesForOutput(String output) {
            return recipes.values().stream().filter(r -> r.output().equals(output)).toList();
        }
    }

    private interface Source {
        List<Entry> entries() throws Exception;
    }

    private RuntimeRecipeIndex() {}

    @SuppressWarnings("unchecked")
    public static Model load(long seed) throws Exception {
        final Source source = locateMinecraftData();
        final Map<String, Set<String>> tags = loadTags(source);
        final SortedMap<String, Map<String, Object>> rawRecipes = loadRecipes(source);
        // Only shaped and shapeless crafting recipes contribute items to the permutation; other
        // recipe types still reach parseRecipe, which drops them.
        final TreeSet<String> physical = new TreeSet<>();
        for (Map<String, Object> raw : rawRecipes.values()) {
            if (isCrafting(Json.string(raw.get("type")))) {
                collectRecipeIngredients(raw, tags, physical);
            }
        }
        // Both lists start as the same sorted items; only order is shuffled and then paired index
        // by index with targets. Example with targets [a,b,c]: if the shuffle gives [b,c,a],
        // actsAs is b->a, c->b, a->c and inverse is a->b, b->c, c->a, one cycle through all three
        // items.
        final List<String> order = new ArrayList<>(physical);
        final List<String> targets = new ArrayList<>(physical);
        // The seed is mixed with a fixed constant before use, so the same seed reproduces the same
        // permutation for the same game data.
        sattolo(order, new SplittableRandom(seed ^ 0x59c0ffeebadc0deL));
        final SortedMap<String, String> actsAs = new TreeMap<>();
        final SortedMap<String, String> inverse = new TreeMap<>();
        for (int i = 0; i < targets.size(); i++) {
            actsAs.put(order.get(i), targets.get(i));
            inverse.put(targets.get(i), order.get(i));
        }
        final SortedMap<String, Recipe> recipes = new TreeMap<>();
        final SortedSet<String> catalog = new TreeSet<>(physical);
        // Raw recipes arrive in sorted id order; those parseRecipe rejects (non-crafting types or
        // results without an id) are left out of the model.
        for (Map.Entry<String, Map<String, Object>> entry : rawRecipes.entrySet()) {
            final Recipe recipe = parseRecipe(entry.getKey(), entry.getValue(), tags, inverse);
            if (recipe != null) {
                recipes.put(entry.getKey(), recipe);
                catalog.add(recipe.output());
                recipe.ingredients().forEach(i -> catalog.addAll(i.physical()));
            }
        }
        return new Model(seed, actsAs, inverse, recipes, catalog, fingerprint(actsAs));
    }

    /**
     * Keeps only shaped and shapeless crafting recipes, in the sorted id order that the
     * LinkedHashMap preserves.
     */
    public static Map<String, Map<String, Object>> rawCraftingRecipes() throws Exception {
        final SortedMap<String, Map<String, Object>> all = loadRecipes(locateMinecraftData());
        final LinkedHashMap<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : all.entrySet()) {
            if (isCrafting(Json.string(entry.getValue().get("type")))) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static Map<String, Set<String>> runtimeTags() throws Exception {
        return loadTags(locateMinecraftData());
    }

    public static SortedMap<String, Map<String, Object>> rawRecipes() throws Exception {
        return loadRecipes(locateMinecraftData());
    }

    public static String sourceDescription() throws Exception {
        return locateMinecraftData().toString();
    }

    /**
     * Returns null for non-crafting types and for results without an id. Shaped example: pattern
     * ["##","# "] gives height 2, width 2, slots [#,#,#,empty] and one '#' ingredient with count
     * 3. Rows shorter than the longest are padded with empty slots. Shapeless example: five
     * ingredients give width 3 and height 2, plus one trailing empty slot to fill the 6-cell grid.
     */
    @SuppressWarnings("unchecked")
    private static Recipe parseRecipe(String id, Map<String, Object> raw, Map<String, Set<String>> tags,
                                      Map<String, String> inverse) {
        final String type = Json.string(raw.get("type"));
        if (!isCrafting(type)) {
            return null;
        }
        final String output = resultId(raw.get("result"));
        if (output == null) {
            return null;
        }
        final int outputCount = resultCount(raw.get("result"));
        final ArrayList<Ingredient> ingredients = new ArrayList<>();
        final ArrayList<Ingredient> slots = new ArrayList<>();
        final int width;
        int height;
        if (type.endsWith("crafting_shaped")) {
            final List<Object> pattern = Json.array(raw.get("pattern"));
            height = pattern.size();
            width = pattern.stream().mapToInt(p -> String.valueOf(p).length()).max().orElse(0);
            final Map<String, Object> keyMap = Json.object(raw.get("key"));
            final Map<String, Integer> counts = new LinkedHashMap<>();
            for (Object rowValue : pattern) {
                final String row = String.valueOf(rowValue);
                for (int x = 0; x < width; x++) {
                    final char symbol = x < row.length() ? row.charAt(x) : ' ';
                    if (symbol == ' ') {
                        slots.add(new Ingredient(List.of(), List.of(), 0));
                        continue;
                    }
                    // Counts per key symbol, so a key used in several cells becomes one ingredient
                    // whose count is its cell total, while each slot entry uses count 1.
                    counts.merge(String.valueOf(symbol), 1, Integer::sum);
                    slots.add(ingredient(keyMap.get(String.valueOf(symbol)), tags, inverse, 1));
                }
            }
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                ingredients.add(ingredient(keyMap.get(entry.getKey()), tags, inverse, entry.getValue()));
            }
        } else {
            for (Object value : Json.array(raw.get("ingredients"))) {
                final Ingredient ingredient = ingredient(value, tags, inverse, 1);
                ingredients.add(ingredient);
                slots.add(ingredient);
            }
            width = Math.min(3, ingredients.size());
            // (n + 2) / 3 is the ceiling of n / 3 rows; zero ingredients give a 0-by-0 grid.
            height = (ingredients.size() + 2) / 3;
            while (slots.size() < width * height) {
                slots.add(new Ingredient(List.of(), List.of(), 0));
            }
        }
        // Ingredients whose expansion found no item, such as one naming an unknown tag, are
        // dropped from the ingredient list, but their slots remain.
        ingredients.removeIf(i -> i.conceptual().isEmpty());
        return new Recipe(id, type, output, outputCount, width, height, List.copyOf(ingredients), List.copyOf(slots), raw);
    }

    private static Ingredient ingredient(Object raw, Map<String, Set<String>> tags, Map<String, String> inverse,
                                         int count) {
        final LinkedHashSet<String> conceptual = new LinkedHashSet<>();
        expandIngredient(raw, tags, conceptual, new HashSet<>());
        final ArrayList<String> physical = new ArrayList<>();
        for (String alias : conceptual) {
            final String material = inverse.get(alias);
            if (material != null) {
                physical.add(material);
            }
        }
        return new Ingredient(List.copyOf(conceptual), List.copyOf(physical), count);
    }

    /** Returns a Mojang-compatible ingredient token rather than an internal model object. */
    public static Object transformedIngredient(Object raw, Map<String, Set<String>> tags,
                                               Map<String, String> inverse) {
        final LinkedHashSet<String> conceptual = new LinkedHashSet<>();
        expandIngredient(raw, tags, conceptual, new HashSet<>());
        final ArrayList<String> current = new ArrayList<>();
        for (String alias : conceptual) {
            final String material = inverse.get(alias);
            if (material != null) {
                current.add(material);
            }
        }
        // When nothing maps, the original value is returned unchanged. One substitute comes back
        // as a plain id string and several come back as a list, so a tag expanding to three mapped
        // items yields a three-element list.
        if (current.isEmpty()) {
            return raw;
        }
        return current.size() == 1 ? current.getFirst() : current;
    }

    @SuppressWarnings("unchecked")
    private static void collectRecipeIngredients(Map<String, Object> raw, Map<String, Set<String>> tags,
                                                 Set<String> output) {
        final String type = Json.string(raw.get("type"));
        if (type.endsWith("crafting_shaped")) {
            for (Object value : Json.object(raw.get("key")).values()) {
                expandIngredient(value, tags, output, new HashSet<>());
            }
        } else {
            for (Object value : Json.array(raw.get("ingredients"))) {
                expandIngredient(value, tags, output, new HashSet<>());
            }
        }
    }

    /**
     * Accepts a JSON list (each element expanded in turn), a string that is either a #-prefixed
     * tag or a namespaced item id, or an object with any of the item, tag and items keys. Strings
     * without a colon are ignored. Results accumulate in output, so duplicates collapse when it is
     * a set. activeTags should start empty; it tracks the tags currently being expanded.
     */
    @SuppressWarnings("unchecked")
    public static void expandIngredient(Object raw, Map<String, Set<String>> tags, Set<String> output,
                                          Set<String> activeTags) {
        if (raw instanceof List<?> list) {
            for (Object value : list) {
                expandIngredient(value, tags, output, activeTags);
            }
            return;
        }
        if (raw instanceof String value) {
            if (value.startsWith("#")) {
                expandTag(value.substring(1), tags, output, activeTags);
            } else if (value.contains(":")) {
                output.add(value);
            }
            return;
        }
        final Map<String, Object> object = Json.object(raw);
        final String id = Json.string(object.get("item"));
        final String tag = Json.string(object.get("tag"));
        if (id != null) {
            output.add(id);
        }
        if (tag != null) {
            expandTag(tag, tags, output, activeTags);
        }
        final Object choices = object.get("items");
        if (choices != null) {
            expandIngredient(choices, tags, output, activeTags);
        }
    }

    /**
     * Adding the tag to activeTags first stops a tag that includes itself, directly or through
     * other tags, from recursing forever. Removing it afterwards lets the same tag be expanded
     * again through a separate branch. A tag with no loaded file expands to nothing.
     */
    private static void expandTag(String tag, Map<String, Set<String>> tags, Set<String> output,
                                  Set<String> activeTags) {
        if (!activeTags.add(tag)) {
            return;
        }
        for (String value : tags.getOrDefault(tag, Set.of())) {
            if (value.startsWith("#")) {
                expandTag(value.substring(1), tags, output, activeTags);
            } else {
                output.add(value);
            }
        }
        activeTags.remove(tag);
    }

    /**
     * Accepts a bare id string or an object with an id key, falling back to an item key.
     */
    private static String resultId(Object value) {
        if (value instanceof String id) {
            return id;
        }
        final Map<String, Object> object = Json.object(value);
        String id = Json.string(object.get("id"));
        if (id == null) {
            id = Json.string(object.get("item"));
        }
        return id;
    }

    /**
     * A missing or non-numeric count means 1, and counts below 1 are raised to 1.
     */
    private static int resultCount(Object value) {
        final Map<String, Object> object = Json.object(value);
        return object.get("count") instanceof Number n ? Math.max(1, n.intValue()) : 1;
    }

    /**
     * Suffix matching accepts these recipe types in any namespace.
     */
    private static boolean isCrafting(String type) {
        return type != null && (type.endsWith("crafting_shaped") || type.endsWith("crafting_shapeless"));
    }

    /**
     * Maps data/minecraft/recipe/tools/axe.json to the id minecraft:tools/axe, so subfolders stay
     * in the id. Files that fail to parse with a RuntimeException are silently skipped.
     */
    private static SortedMap<String, Map<String, Object>> loadRecipes(Source source) throws Exception {
        final SortedMap<String, Map<String, Object>> result = new TreeMap<>();
        for (Entry entry : source.entries()) {
            final String path = entry.path();
            if (path.startsWith("data/minecraft/recipe/") && path.endsWith(".json")) {
                final String id = "minecraft:" + path.substring("data/minecraft/recipe/".length(),
                        path.length() - ".json".length());
                try {
                    result.put(id, Json.object(Json.parse(entry.text())));
                } catch (RuntimeException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Tag ids carry no '#', so data/minecraft/tags/item/planks.json becomes minecraft:planks. Each
     * value is either a string (an item id, or a #-prefixed nested tag that expandTag resolves
     * later) or an object whose id is taken; objects without an id are dropped. Values for the
     * same tag id are merged.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Set<String>> loadTags(Source source) throws Exception {
        final Map<String, Set<String>> result = new HashMap<>();
        for (Entry entry : source.entries()) {
            final String path = entry.path();
            final String prefix = "data/minecraft/tags/item/";
            if (path.startsWith(prefix) && path.endsWith(".json")) {
                final String tag = "minecraft:" + path.substring(prefix.length(), path.length() - ".json".length());
                final LinkedHashSet<String> values = new LinkedHashSet<>();
                for (Object value : Json.array(Json.object(Json.parse(entry.text())).get("values"))) {
                    if (value instanceof String literal) {
                        values.add(literal);
                    } else {
                        final String id = Json.string(Json.object(value).get("id"));
                        if (id != null) {
                            values.add(id);
                        }
                    }
                }
                result.computeIfAbsent(tag, ignored -> new LinkedHashSet<>()).addAll(values);
            }
        }
        return result;
    }

    /**
     * Uses the code source of net.minecraft.SharedConstants to find the game's classes. A
     * directory location is read as an unpacked tree and anything else as a jar. Throws if the
     * class cannot be loaded.
     */
    private static Source locateMinecraftData() throws Exception {
        final Class<?> sharedConstants = Class.forName("net.minecraft.SharedConstants");
        final Path location = Paths.get(sharedConstants.getProtectionDomain().getCodeSource().getLocation().toURI());
        return Files.isDirectory(location) ? new DirectorySource(location) : new JarSource(location);
    }

    private record Entry(String path, String text) {}

    /**
     * Returns every regular file under data/minecraft, with its path relative to root and
     * backslashes turned into slashes, so paths match the prefixes the loaders test.
     */
    private record DirectorySource(Path root) implements Source {
        @Override
        public List<Entry> entries() throws Exception {
            final ArrayList<Entry> entries = new ArrayList<>();
            try (Stream<Path> stream = Files.walk(root.resolve("data/minecraft"))) {
                for (Path path : stream.filter(Files::isRegularFile).toList()) {
                    entries.add(new Entry(root.relativize(path).toString().replace('\\', '/'), Files.readString(path)));
                }
            }
            return entries;
        }
    }

    /**
     * Reads only .json entries under data/minecraft/, decoded as UTF-8.
     */
    private record JarSource(Path archive) implements Source {
        @Override
        public List<Entry> entries() throws Exception {
            final ArrayList<Entry> entries = new ArrayList<>();
            try (JarFile jar = new JarFile(archive.toFile())) {
                final Enumeration<JarEntry> list = jar.entries();
                while (list.hasMoreElements()) {
                    final JarEntry jarEntry = list.nextElement();
                    final String path = jarEntry.getName();
                    if (!jarEntry.isDirectory() && path.startsWith("data/minecraft/") && path.endsWith(".json")) {
                        try (InputStream input = jar.getInputStream(jarEntry)) {
                            entries.add(new Entry(path, new String(input.readAllBytes(), StandardCharsets.UTF_8)));
                        }
                    }
                }
            }
            return entries;
        }
    }

    /**
     * Sattolo's shuffle draws the swap index from [0, i) rather than [0, i], which yields a single
     * cycle, so with two or more items no item acts as itself. Example for [a,b,c]: i=2 swapping
     * with index 0 gives [c,b,a], then i=1 swapping with 0 gives [b,c,a].
     */
    private static void sattolo(List<String> values, SplittableRandom random) {
        for (int i = values.size() - 1; i > 0; i--) {
            Collections.swap(values, i, random.nextInt(i));
        }
    }

    /**
     * Hashes each "key=>value" line in sorted key order with SHA-256 and keeps the first 16 hex
     * digits (64 bits), so equal mappings give equal fingerprints.
     */
    private static String fingerprint(Map<String, String> actsAs) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<String, String> entry : actsAs.entrySet()) {
            digest.update((entry.getKey() + "=>" + entry.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
    }
}
