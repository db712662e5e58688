/*
 * Builds a world-local datapack named yellowbedsticks_generated from the seeded runtime recipe
 * model. It deletes any previous copy and writes pack.mcmeta. Every raw crafting recipe is
 * rewritten so its ingredients pass through RuntimeRecipeIndex.transformedIngredient, then
 * RecipeUnlockCompat writes into the pack and a state file records the result. Seed and datapack
 * folder are found from a server or world object through reflection with several fallbacks.
 * activateGeneratedPack can then select the pack and reload server resources in the running
 * session.
 */
package selneza.core;

import selneza.SelneZa;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelResource;

public final class DatapackGenerator262 {
    /**
     * Volatile so other threads see the latest Result; it stays null until a generate call
     * completes.
     */
    private static volatile Result lastGenerated;

    /**
     * ingredientCount is the size of the model's actsAs map and recipeCount the number of raw
     * crafting recipes written.
     */
    public record Result(long seed, int ingredientCount, int recipeCount, Path packDir, String fingerprint) {
    }

    private DatapackGenerator262() {
    }

    public static Result generate(Object serverOrWorld) throws Exception {
        long seed = resolveSeed(serverOrWorld);
        Path datapacks = resolveDatapackPath(serverOrWorld);
        RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(seed);
        Map<String, Set<String>> vanillaTags = RuntimeRecipeIndex.runtimeTags();
        Map<String, Map<String, Object>> rawRecipes = RuntimeRecipeIndex.rawCraftingRecipes();
        Path pack = datapacks.resolve("yellowbedsticks_generated");

        // The old pack is removed first so recipe files from an earlier seed cannot linger beside
        // the new ones.
        deleteTree(pack);
        Files.createDirectories(pack.resolve("data/minecraft/recipe"));
        Map<String, Object> mcmeta = new LinkedHashMap<>();
        mcmeta.put("pack", Map.of(
                "description", "YellowBedSticks generated recipe identities",
                "min_format", List.of(107, 1),
                "max_format", 107
        ));
        Files.writeString(pack.resolve("pack.mcmeta"), Json.write(mcmeta), StandardCharsets.UTF_8);

        for (Map.Entry<String, Map<String, Object>> entry : rawRecipes.entrySet()) {
            // Works on a deep copy, so the transformation never changes the maps returned by
            // rawCraftingRecipes.
            Map<String, Object> recipe = deepObject(entry.getValue());
            transformRecipe(recipe, vanillaTags, model.inverse());
            // Drops the namespace up to the first colon, so "minecraft:oak_planks" gives
            // "oak_planks.json". An id without a colon keeps its full text, since indexOf returns
            // -1 and +1 gives 0.
            String file = entry.getKey().substring(entry.getKey().indexOf(':') + 1) + ".json";
            Path target = pack.resolve("data/minecraft/recipe").resolve(file);
            // Needed because recipe paths may contain slashes, which resolve into subfolders.
            Files.createDirectories(target.getParent());
            Files.writeString(target, Json.write(recipe), StandardCharsets.UTF_8);
        }

        RecipeUnlockCompat.write(pack, model);

        // Map.of rejects null values, so the model's fingerprint and actsAs must be non-null here.
        Files.writeString(pack.resolve("yellowbedsticks_state.json"), Json.write(Map.of(
                "seed", seed,
                "fingerprint", model.fingerprint(),
                "ingredient_count", model.actsAs().size(),
                "recipe_count", rawRecipes.size(),
                "acts_as", model.actsAs()
        )), StandardCharsets.UTF_8);

        // lastGenerated is updated only after every write succeeded; an exception earlier leaves
        // the previous value in place.
        Result result = new Result(seed, model.actsAs().size(), rawRecipes.size(), pack, model.fingerprint());
        lastGenerated = result;
        return result;
    }

    public static Result lastGenerated() {
        return lastGenerated;
    }

    /**
     * Asks the source for its overworld under either of two method names, then reads getSeed. A
     * seed that is not a Number raises IllegalStateException.
     */
    public static long resolveSeed(Object source) throws Exception {
        Object overworld = Reflection.invoke(source, new String[]{"overworld", "getOverworld"});
        if (overworld == null) {
            throw new IllegalStateException("Could not resolve overworld");
        }
        Object seed = Reflection.invoke(overworld, new String[]{"getSeed"});
        if (seed instanceof Number number) {
            return number.longValue();
        }
        throw new IllegalStateException("Could not resolve world seed");
    }

    /**
     * Tries, in order: a MinecraftServer's DATAPACK_DIR path, getWorldPath with a LevelResource
     * field found by name, getWorldPath() plus "datapacks", then getServerDirectory() plus
     * "world/datapacks".
     */
    private static Path resolveDatapackPath(Object source) throws Exception {
        if (source instanceof MinecraftServer server) {
            Path direct = server.getWorldPath(LevelResource.DATAPACK_DIR);
            if (direct != null) {
                return direct;
            }
        }

        Class<?> resourceClass = Class.forName("net.minecraft.world.level.storage.LevelResource");
        Object resource = null;
        // The first field name that resolves wins; if neither exists, resource stays null and the
        // reflective getWorldPath call is skipped.
        for (String name : List.of("DATAPACK_DIR", "DATAPACKS_DIR")) {
            try {
                resource = resourceClass.getField(name).get(null);
                break;
            } catch (Throwable ignored) {
            }
        }
        // Failures here are swallowed so resolution continues with the later fallbacks instead of
        // aborting.
        try {
            if (resource != null) {
                Object value = Reflection.invoke(source, "getWorldPath", resource);
                if (value instanceof Path path) {
                    return path;
                }
            }
        } catch (Throwable ignored) {
        }

        Object serverPath = Reflection.invoke(source, new String[]{"getWorldPath"});
        if (serverPath instanceof Path path) {
            return path.resolve("datapacks");
        }
        Object root = Reflection.invoke(source, new String[]{"getServerDirectory"});
        if (root instanceof Path path) {
            return path.resolve("world/datapacks");
        }
        throw new IllegalStateException("Could not resolve world datapack directory");
    }

    private static Map<String, Object> deepObject(Map<String, Object> input) {
        return (Map<String, Object>) deep(input);
    }

    /**
     * Copies maps into LinkedHashMaps with keys turned to strings, and lists into ArrayLists,
     * while leaving scalars shared. The result is fully mutable even when the input is not.
     */
    private static Object deep(Object value) {
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(String.valueOf(key), deep(item)));
            return copy;
        }
        if (value instanceof List<?> list) {
            ArrayList<Object> copy = new ArrayList<>();
            list.forEach(item -> copy.add(deep(item)));
            return copy;
        }
        return value;
    }

    /**
     * Only types ending in crafting_shaped or crafting_shapeless are changed, whatever their
     * namespace; a recipe with no string type is left as is.
     */
    private static void transformRecipe(Map<String, Object> recipe, Map<String, Set<String>> tags, Map<String, String> inverse) {
        String type = Json.string(recipe.get("type"));
        if (type == null) {
            return;
        }
        if (type.endsWith("crafting_shaped")) {
            // Json.object returns a fresh empty map when "key" is absent, so the put below is what
            // stores the result in the recipe.
            Map<String, Object> key = Json.object(recipe.get("key"));
            for (String symbol : new ArrayList<>(key.keySet())) {
                key.put(symbol, RuntimeRecipeIndex.transformedIngredient(key.get(symbol), tags, inverse));
            }
            recipe.put("key", key);
        } else if (type.endsWith("crafting_shapeless")) {
            // A new list is built because Json.array can return an immutable empty list that
            // cannot be edited in place.
            List<Object> next = new ArrayList<>();
            for (Object ingredient : Json.array(recipe.get("ingredients"))) {
                next.add(RuntimeRecipeIndex.transformedIngredient(ingredient, tags, inverse));
            }
            recipe.put("ingredients", next);
        }
    }

    /**
     * Never throws: every failure, including a pack that cannot be selected, is only logged.
     */
    public static void activateGeneratedPack(MinecraftServer server, Result result) {
        try {
            PackRepository repository = server.getPackRepository();
            // Reloading the repository first lets it discover the pack folder written by generate.
            repository.reload();
            boolean added = repository.addPack("file/yellowbedsticks_generated");
            List<String> selected = List.copyOf(repository.getSelectedIds());
            if (!selected.contains("file/yellowbedsticks_generated")) {
                SelneZa.LOGGER.error("Generated datapack is not selectable: id={}, path={}", "file/yellowbedsticks_generated", result.packDir());
                return;
            }
            SelneZa.LOGGER.info("Reloading server resources with generated datapack: id={}, newlySelected={}, selectedPacks={}",
                    "file/yellowbedsticks_generated", added, selected.size());
            // The reload runs asynchronously, so this method returns before activation finishes;
            // the outcome is only logged when the future completes.
            server.reloadResources(selected).whenComplete((value, error) -> {
                if (error == null) {
                    SelneZa.LOGGER.info("Generated datapack activated in current session: seed={}, fingerprint={}", result.seed(), result.fingerprint());
                } else {
                    SelneZa.LOGGER.error("Generated datapack reload failed", error);
                }
            });
        } catch (Throwable error) {
            SelneZa.LOGGER.error("Could not activate generated datapack in current session", error);
        }
    }

    private static void deleteTree(Path root) throws Exception {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse path order puts each child before its parent, so folders are already empty
            // when they are deleted.
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
