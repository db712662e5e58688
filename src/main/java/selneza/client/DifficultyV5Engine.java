/*
 * Rates how hard a seed is to beat by proving, for each known item id, a concrete acquisition
 * route and what it costs. evaluate loads the seed's codex data and builds an ItemProfile for
 * every item from name rules and tag files. solve then keeps deriving Option entries from world
 * sources and executable recipes into the shared Model until a round changes nothing or the round
 * limit is reached. buildEvaluation reads the best options for a fixed set of capabilities and
 * turns them into opening, completion and survival severities, then into a Difficulty verdict.
 * Successful results are cached per seed, and the static item list and tag index are loaded once
 * and shared.
 */
package selneza.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Identity Swap v5 preview evaluator.
 *
 * <p>The recipe solver never treats an item as reachable without constructing a route
 * and charging every ingredient that route consumes.  There is no generic world
 * fallback: items without a rule-backed direct source stay unproven unless an
 * executable recipe produces them.  Item names receive no prestige bonus.</p>
 *
 * <h2>Algorithm</h2>
 * The recipe graph is solved as an AND/OR graph by fixed-point iteration.  Costs are
 * tracked for every quantity in {@code QUANTITIES}, dominated routes are dropped and at
 * most {@code MAX_ROUTES_PER_ITEM} routes are kept per item.  Routes whose ancestry
 * already contains their own output are rejected as cycles.
 */
public final class DifficultyV5Engine {
    public static final String VERSION = "5.0-preview";

    /**
     * Sentinel effort for anything unproven. The selection helpers start from INF and compare with
     * a strict less-than, so a slot whose cost is still INF is never chosen; fmt prints any value
     * at or above 1e14 as unproven.
     */
    private static final double INF = 1.0e15;
    /**
     * Cap on Option entries kept per item by addOption after sorting by routeQuality; entries
     * ranked below the sixth are dropped.
     */
    private static final int MAX_ROUTES_PER_ITEM = 6;
    /**
     * Upper bound on solver rounds; solve stops earlier once a round accepts no option and finds
     * no more executable recipes.
     */
    private static final int MAX_ITERATIONS = 64;
    /**
     * Sample quantities, in ascending order, for which every Option stores a cost and a route at
     * the same index. A request between samples rounds up to the next sample, and a request above
     * 64 scales the 64-unit cost linearly in Option.cost.
     */
    private static final int[] QUANTITIES = {1, 2, 3, 4, 6, 8, 12, 14, 16, 24, 32, 48, 64};
    /**
     * Reverse lookup from a sampled quantity to its array index, filled once by the static block
     * below; for example 14 maps to index 7.
     */
    private static final Map<Integer, Integer> Q_INDEX = new HashMap<>();

    static {
        for (int i = 0; i < QUANTITIES.length; i++) Q_INDEX.put(QUANTITIES[i], i);
    }

    /**
     * Final verdict for a seed. display feeds the phrase "Could be X to beat." and color is
     * returned by color and currentWorldColor. UNKNOWN is used when evaluation throws or when no
     * world data is loaded.
     */
    public enum Difficulty {
        EASY("Easy", 0xFF72D572), NORMAL("Normal", 0xFFE6E6E6),
        TRICKY("Tricky", 0xFFFFC247), HARD("Hard", 0xFFFF7B55),
        BRUTAL("Brutal", 0xFFFF4F6D), UNKNOWN("Unknown", 0xFFAAAAAA);
        public final String display;
        public final int color;
        Difficulty(String display, int color) { this.display = display; this.color = color; }
    }

    /**
     * Earliest game stage a route needs. level orders the stages so maxPhase and dominates can
     * compare them, and NONE marks unproven results.
     */
    public enum Phase {
        HAND_COMMON(0, "common Overworld source"),
        EARLY_EXPLORATION(1, "early exploration, mobs or biome source"),
        MINING_OR_STRUCTURE(2, "mining or structure source"),
        NETHER(3, "Nether source"),
        END(4, "End source"),
        NONE(99, "no proven direct source");
        public final int level;
        public final String description;
        Phase(int level, String description) { this.level = level; this.description = description; }
    }

    /**
     * Full result for one seed, returned by evaluate and cached when it succeeds. In the failure
     * form every count is zero and both maps are empty.
     */
    public record Evaluation(long seed, Difficulty difficulty, String phrase, String confidence,
                             String summary, List<String> reasons, Map<String, Capability> capabilities,
                             Map<String, ItemResult> items, int totalItems, int reachableItems,
                             int recipeReachableItems, int directReachableItems, int unprovenItems,
                             int recipesConsidered, int executableRecipes, int invalidCycleRoutes,
                             long elapsedMillis) {}

    /**
     * One checked ability, such as 3×3 crafting or End access. When proven is false, effort is
     * INF, phase is NONE, uncertainty is 1.0 and steps is empty.
     */
    public record Capability(String id, String display, boolean proven, double effort, Phase phase,
                             double uncertainty, String routeSummary, List<Step> steps) {}

    /**
     * Per-item row of the result. effortOne and effortFourteen may come from different options,
     * because each quantity picks its own cheapest route. mapped is true only when the codex
     * acts-as map has the item as a key.
     */
    public record ItemResult(String item, String craftingIdentity, boolean reachable,
                             double effortOne, double effortFourteen, Phase phase, double uncertainty,
                             String acquisitionClass, List<String> physicalUtilities,
                             String bestRoute, boolean mapped) {}

    /**
     * One action in a flattened proof. depth is the position renumber assigns after removing
     * duplicates, not a nesting level, and conceptualIngredient names the recipe slot that a
     * physical item fills.
     */
    public record Step(int depth, String kind, String physicalItem, String conceptualIngredient,
                       String recipeId, String physicalOutput, int quantity, String detail) {}

    /**
     * Prerequisites a direct source may require; needOption turns each one into the cheapest
     * Option that satisfies it.
     */
    enum Need { WOOD_PICK, STONE_PICK, IRON_PICK, DIAMOND_PICK, FUEL, HOE, NETHER, END }

    /**
     * World acquisition rule for one item, built by source. Before prerequisites, effort for n
     * units is fixed + perUnit × n. With fixed 4.0 and perUnit 0.18 that is 4.18 for one unit and
     * 6.52 for fourteen.
     */
    record DirectSource(String id, String item, double fixed, double perUnit, Phase phase,
                        double uncertainty, String acquisitionClass, Set<Need> needs,
                        String detail, boolean renewable) {}

    /**
     * Name-derived facts about one item. Every field stays at zero or false unless a rule in
     * profile sets it. armorSlot stays -1 for items with no matching armor table row, and sources
     * holds the world rules that solve later turns into direct options.
     */
    static final class ItemProfile {
        final String id;
        final Set<String> tags = new TreeSet<>();
        final List<String> utilities = new ArrayList<>();
        final List<DirectSource> sources = new ArrayList<>();
        double hunger, saturation;
        int miningTier, armorSlot = -1;
        double armorPoints, attack;
        boolean hoe, fuel, bow, crossbow, arrow, bed, shield, bucket, ignition, eye, station, technical;

        ItemProfile(String id) { this.id = id; }
    }

    /**
     * Proof tree for one option at one quantity. ancestry holds every item or capability marker
     * the proof depends on, including its own output, and the cycle checks search it. flatSteps is
     * already flattened and renumbered, so callers can merge proofs without walking children. The
     * constructor copies its collections, so later edits to the caller's builders do not reach a
     * stored route.
     */
    static final class Route {
        final String id, item, kind, detail, recipeId, conceptual;
        final int outputCount;
        final Phase phase;
        final double uncertainty;
        final List<Route> children;
        final Set<String> ancestry;
        final List<Step> flatSteps;
        Route(String id, String item, String kind, String detail, String recipeId,
              String conceptual, int outputCount, Phase phase, double uncertainty,
              List<Route> children, Set<String> ancestry, List<Step> flatSteps) {
            this.id = id; this.item = item; this.kind = kind; this.detail = detail;
            this.recipeId = recipeId; this.conceptual = conceptual;
            this.outputCount = outputCount; this.phase = phase; this.uncertainty = uncertainty;
            this.children = List.copyOf(children); this.ancestry = Set.copyOf(ancestry);
            this.flatSteps = List.copyOf(flatSteps);
        }
    }

    /**
     * One way to obtain an item, holding a cost and a route for each entry of QUANTITIES at the
     * same index. phase and uncertainty are the worst values across all quantities. signature
     * names the source or recipe plus the child routes it used, which lets addOption recognise a
     * re-derivation of the same option.
     */
    static final class Option {
        final String item;
        final double[] costs;
        final Route[] routes;
        final Phase phase;
        final double uncertainty;
        final String signature;
        Option(String item, double[] costs, Route[] routes, Phase phase, double uncertainty, String signature) {
            this.item = item; this.costs = costs; this.routes = routes;
            this.phase = phase; this.uncertainty = uncertainty; this.signature = signature;
        }
        /**
         * Maps a requested count to a sample index. An exact sample uses its own index, any other
         * count rounds up to the next sample, and anything above 64 uses the last index. For
         * example 5 gives index 4, the slot for 6, and 100 gives index 12.
         */
        int quantityIndex(int quantity) {
            Integer exact = Q_INDEX.get(quantity);
            if (exact != null) return exact;
            for (int i = 0; i < QUANTITIES.length; i++) if (quantity <= QUANTITIES[i]) return i;
            return QUANTITIES.length - 1;
        }
        /**
         * Up to 64 units, the cost of the rounded-up sample is returned, so 5 units are charged as
         * 6. Above 64, the 64-unit cost is scaled linearly: with a 64-unit cost of 32.0, 100 units
         * cost 32.0 × 100 / 64 = 50.0.
         */
        double cost(int quantity) {
            int index = quantityIndex(quantity);
            if (quantity <= QUANTITIES[QUANTITIES.length - 1]) return costs[index];
            int last = QUANTITIES[QUANTITIES.length - 1];
            return costs[costs.length - 1] * quantity / last;
        }
        /**
         * Recipe options leave a slot null when that quantity had no valid route. A missing exact
         * route therefore falls back to the first non-null one, which belongs to another quantity.
         * Every builder stores at least one route, so the exception is reached only if that rule
         * is broken.
         */
        Route route(int quantity) {
            Route exact = routes[quantityIndex(quantity)];
            if (exact != null) return exact;
            for (Route route : routes) if (route != null) return route;
            throw new IllegalStateException("Option has no proof route for " + item);
        }
    }

    /**
     * Shared state for one evaluation. options starts with an empty list for every known item.
     * executableRecipes and invalidCycles are counters updated by solve and recipeOption and
     * reported in the Evaluation.
     */
    static final class Model {
        final CodexData data;
        final SortedSet<String> allItems;
        final Map<String, ItemProfile> profiles;
        final Map<String, List<Option>> options = new HashMap<>();
        int executableRecipes, invalidCycles;
        Model(CodexData data, SortedSet<String> allItems, Map<String, ItemProfile> profiles) {
            this.data = data; this.allItems = allItems; this.profiles = profiles;
            for (String item : allItems) this.options.put(item, new ArrayList<>());
        }
    }

    /**
     * Access-ordered LinkedHashMap wrapped for synchronized access. removeEldestEntry evicts the
     * least recently used seed when a fifth entry arrives, so at most four evaluations are kept.
     * Failed evaluations are never stored, so a later call retries them.
     */
    private static final Map<Long, Evaluation> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<>(8, 0.75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, Evaluation> eldest) {
                    return size() > 4;
                }
            });
    /**
     * Item list read once from the bundled resource and shared by every evaluation. It is volatile
     * so that the double-checked locking in baseItemIds publishes a fully built set.
     */
    private static volatile SortedSet<String> BASE_ITEM_IDS;
    /**
     * Inverted tag index mapping an item id to the tag names that list it, built once by tagIndex
     * with the same locking scheme.
     */
    private static volatile Map<String, Set<String>> TAG_INDEX;

    /**
     * Returns the cached result for the seed or runs the whole pipeline: load codex data, gather
     * every item id that can occur, profile each item, solve, and build the result. The item set
     * must include recipe outputs, ingredient originals and substitutes, and both sides of the
     * acts-as map. Profiles exist only for items in that set, and direct sources and the tool,
     * fuel and food searches all come from profiles.
     */
    public static Evaluation evaluate(long seed) {
        Evaluation cached = CACHE.get(seed);
        if (cached != null) return cached;
        long started = System.nanoTime();
        try {
            CodexData data = CodexData.load(seed);
            SortedSet<String> allItems = new TreeSet<>(baseItemIds());
            allItems.addAll(data.catalogItems());
            allItems.addAll(data.actsAs().keySet());
            allItems.addAll(data.actsAs().values());
            for (CodexData.RecipeDef recipe : data.recipes().values()) {
                allItems.add(recipe.outputId());
                for (CodexData.IngredientGroup group : recipe.groups()) {
                    allItems.addAll(group.originals());
                    allItems.addAll(group.substitutes());
                }
            }
            Map<String, Set<String>> tags = tagIndex();
            Map<String, ItemProfile> profiles = new TreeMap<>();
            // Items with no tag data get an empty tag set, so they still receive name-based
            // profiles.
            for (String item : allItems) profiles.put(item, profile(item, tags.getOrDefault(item, Set.of())));
            Model model = new Model(data, allItems, profiles);
            solve(model);
            Evaluation evaluation = buildEvaluation(seed, model, (System.nanoTime() - started) / 1_000_000L);
            CACHE.put(seed, evaluation);
            return evaluation;
        } catch (Throwable error) {
            List<String> reasons = List.of("The preview engine could not evaluate this seed: "
                    + error.getClass().getSimpleName() + ": " + safe(error.getMessage()));
            return new Evaluation(seed, Difficulty.UNKNOWN, "Could be Unknown to beat.", "low",
                    "Evaluation failed safely; no legacy numeric score was substituted.",
                    reasons, Map.of(), Map.of(), 0, 0, 0, 0, 0, 0, 0, 0,
                    (System.nanoTime() - started) / 1_000_000L);
        }
    }

    /**
     * Convenience accessors that run evaluate for the seed, or reuse its cached result.
     */
    public static String phrase(long seed) { return evaluate(seed).phrase(); }
    public static int color(long seed) { return evaluate(seed).difficulty().color; }
    /**
     * Uses the seed of the currently loaded codex data. If no data is loaded or evaluation throws,
     * the unknown phrase is returned.
     */
    public static String currentWorldPhrase() {
        try { CodexData data = CodexState.data(); return data == null ? "Could be Unknown to beat." : evaluate(data.seed()).phrase(); }
        catch (Throwable ignored) { return "Could be Unknown to beat."; }
    }
    public static int currentWorldColor() {
        try { CodexData data = CodexState.data(); return data == null ? Difficulty.UNKNOWN.color : evaluate(data.seed()).difficulty().color; }
        catch (Throwable ignored) { return Difficulty.UNKNOWN.color; }
    }
    /**
     * Drops every cached evaluation so the next call recomputes it; the static item list and tag
     * index are kept.
     */
    public static void clearCache() { CACHE.clear(); }

    /**
     * Fixed-point search over the AND/OR graph. The first pass can only seed sources without
     * needs, because no option exists yet to satisfy a need. Each round then re-derives every
     * direct source and every recipe against the current options, so a prerequisite that became
     * provable in one round lets dependent sources and recipes succeed in the next.
     */
    private static void solve(Model model) {
        for (ItemProfile profile : model.profiles.values()) {
            for (DirectSource source : profile.sources) {
                Option option = directOption(source, profile.id, model);
                if (option != null) addOption(model, profile.id, option);
            }
        }

        // changed becomes true whenever addOption accepts a candidate in this round.
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            boolean changed = false;
            for (ItemProfile profile : model.profiles.values()) {
                for (DirectSource source : profile.sources) {
                    Option option = directOption(source, profile.id, model);
                    if (option != null) changed |= addOption(model, profile.id, option);
                }
            }
            // before is captured so the stop test can see whether this round raised the running
            // maximum of executable recipes.
            int before = model.executableRecipes;
            int executable = 0;
            for (CodexData.RecipeDef recipe : model.data.recipes().values()) {
                Option option = recipeOption(recipe, model);
                if (option != null) {
                    executable++;
                    changed |= addOption(model, recipe.outputId(), option);
                }
            }
            // Keeps the highest per-round count. A recipe counts as executable in a round when
            // recipeOption produced an option for it, whether or not addOption kept that option.
            model.executableRecipes = Math.max(model.executableRecipes, executable);
            if (!changed && before == model.executableRecipes) break;
        }
    }

    /**
     * Builds an option for one world source. Each Need is resolved to its cheapest prerequisite,
     * which is charged once at quantity 1 on top of fixed + perUnit × quantity. For raw_iron at 14
     * units with a stone-tier pickaxe costing 10.0, the total is 12.0 + 0.32 × 14 + 10.0 = 26.48.
     * Returns null when a need has no route or when a prerequisite's proof already depends on this
     * item.
     */
    private static Option directOption(DirectSource source, String item, Model model) {
        List<Option> prerequisites = new ArrayList<>();
        for (Need need : source.needs()) {
            Option option = needOption(need, model, item);
            if (option == null) return null;
            prerequisites.add(option);
            // A prerequisite whose own proof contains this item would make the source circular,
            // for example a pickaxe crafted from the very item it is needed to mine, so the source
            // is rejected.
            if (option.route(1).ancestry.contains(item)) return null;
        }

        double[] costs = new double[QUANTITIES.length];
        Route[] routes = new Route[QUANTITIES.length];
        Phase phase = source.phase();
        double uncertainty = source.uncertainty();
        for (int q = 0; q < QUANTITIES.length; q++) {
            int quantity = QUANTITIES[q];
            double total = source.fixed() + source.perUnit() * quantity;
            // children holds route ids already charged, so two needs that resolve to the same
            // route pay for it once while both still appear in the proof.
            Set<String> children = new HashSet<>();
            List<Route> proof = new ArrayList<>();
            Set<String> ancestry = new HashSet<>();
            ancestry.add(item);
            Phase localPhase = source.phase();
            double localUncertainty = source.uncertainty();
            List<Step> steps = new ArrayList<>();
            for (Option option : prerequisites) {
                Route route = option.route(1);
                if (children.add(route.id)) total += option.cost(1);
                proof.add(route); ancestry.addAll(route.ancestry); steps.addAll(route.flatSteps);
                // The source takes the latest stage and the highest uncertainty of itself and all
                // its prerequisites.
                localPhase = maxPhase(localPhase, option.phase);
                localUncertainty = Math.max(localUncertainty, option.uncertainty);
            }
            // The world step is appended after the prerequisite steps, so the flattened proof
            // lists actions in the order they happen.
            steps.add(new Step(0, "world", item, "", "", item, quantity, source.detail()));
            costs[q] = total;
            // Route ids embed the sampled quantity, as in world:oak_log:0:q14, which keeps routes
            // for different quantities apart in dedupe sets and signatures.
            routes[q] = new Route(source.id() + ":q" + quantity, item, "world", source.detail(),
                    "", "", quantity, localPhase, localUncertainty, proof, ancestry, renumber(steps));
            // All quantities share the same prerequisites, so the option-level maxima equal the
            // per-quantity values.
            phase = maxPhase(phase, localPhase);
            uncertainty = Math.max(uncertainty, localUncertainty);
        }
        // The signature depends only on the source id. A later round's re-derivation with cheaper
        // prerequisites therefore replaces the stored option only when it dominates it in
        // addOption.
        return new Option(item, costs, routes, phase, uncertainty, "D:" + source.id());
    }

    /**
     * Builds an option for one recipe. For each sampled output count it works out how many runs
     * are needed, charges station access once, and charges every ingredient group for the full
     * amount consumed. Quantities whose ingredients are missing or cyclic keep cost INF and a null
     * route. The whole option is null when no quantity works or when a required station has no
     * route.
     */
    private static Option recipeOption(CodexData.RecipeDef recipe, Model model) {
        List<Option> stationOptions = stationOptions(recipe, model, recipe.outputId());
        if (stationOptions == null) return null;
        double[] costs = new double[QUANTITIES.length];
        Arrays.fill(costs, INF);
        Route[] routes = new Route[QUANTITIES.length];
        // Starting values are the floor for any recipe route: at least HAND_COMMON and uncertainty
        // 0.05.
        Phase phase = Phase.HAND_COMMON; double uncertainty = 0.05;
        StringBuilder signature = new StringBuilder("R:").append(recipe.id());
        boolean any = false;

        for (int q = 0; q < QUANTITIES.length; q++) {
            int output = QUANTITIES[q];
            // Runs needed to reach the sampled output, rounded up. A recipe yielding 4 needs
            // ceil(14 / 4) = 4 runs for 14 units, actually produces 16, and records 16 as the
            // route's output count. A non-positive output count is treated as 1.
            int executions = (int) Math.ceil(output / (double) Math.max(1, recipe.outputCount()));
            // Each run adds a small station-specific handling cost from operationCost, so 4 runs
            // at a crafting grid add 0.20.
            double cost = operationCost(recipe.station()) * executions;
            List<Route> proof = new ArrayList<>();
            Set<String> ancestry = new HashSet<>(); ancestry.add(recipe.outputId());
            List<Step> steps = new ArrayList<>();
            // Stations and fuel serve every run, so each distinct station route is charged only
            // once per quantity, at its one-unit cost.
            Set<String> countedRoutes = new HashSet<>();
            Phase localPhase = Phase.HAND_COMMON; double localUncertainty = 0.05;
            boolean valid = true;
            StringBuilder details = new StringBuilder();

            for (Option station : stationOptions) {
                Route route = station.route(1);
                // A station whose proof already contains the recipe's output would make the recipe
                // depend on its own product, so the quantity is skipped and the cycle is counted.
                if (route.ancestry.contains(recipe.outputId())) {
                    valid = false; model.invalidCycles++; break;
                }
                if (countedRoutes.add(route.id)) cost += station.cost(1);
                proof.add(route); ancestry.addAll(route.ancestry); steps.addAll(route.flatSteps);
                localPhase = maxPhase(localPhase, station.phase);
                localUncertainty = Math.max(localUncertainty, station.uncertainty);
            }
            if (!valid) continue;

            for (CodexData.IngredientGroup group : recipe.groups()) {
                // Ingredients are consumed, so each group pays for count × runs units of its
                // cheapest substitute. Groups never share a charge, even when two of them pick the
                // same route. A group of 3 with 4 runs is priced at 12 units.
                int needed = group.count() * executions;
                // The cheapest physical item among the group's accepted substitutes is chosen;
                // exclude drops any option whose proof already contains the output.
                Option option = bestAmong(group.substitutes(), needed, model, recipe.outputId());
                if (option == null) { valid = false; break; }
                Route route = option.route(needed);
                if (route.ancestry.contains(recipe.outputId())) {
                    valid = false; model.invalidCycles++; break;
                }
                cost += option.cost(needed);
                proof.add(route); ancestry.addAll(route.ancestry); steps.addAll(route.flatSteps);
                localPhase = maxPhase(localPhase, option.phase);
                localUncertainty = Math.max(localUncertainty, option.uncertainty);
                // details becomes the human-readable route summary, such as "2× Oak Planks via
                // physical Birch Planks", naming the slot after the group's first original.
                if (details.length() > 0) details.append(" + ");
                details.append(needed).append("× ").append(human(firstOr(group.originals(), "ingredient")))
                        .append(" via physical ").append(human(option.item));
                // Each ingredient also yields a craft step that links the physical item to the
                // slot it fills, placed after that ingredient's own proof steps.
                steps.add(new Step(0, "craft", option.item, firstOr(group.originals(), ""), recipe.id(),
                        recipe.outputId(), needed,
                        "Physical " + human(option.item) + " is accepted as "
                                + human(firstOr(group.originals(), "ingredient"))
                                + "; recipe outputs physical " + human(recipe.outputId())));
            }
            // Only quantities that passed every station and ingredient check receive a cost and a
            // route.
            if (!valid) continue;
            costs[q] = cost;
            any = true;
            // Removes repeated child routes by identity, since Route does not override equals. The
            // same route can appear twice when a station and an ingredient share it or when two
            // groups pick it.
            List<Route> childProof = proof.stream().distinct().toList();
            routes[q] = new Route("recipe:" + recipe.id() + ":q" + output, recipe.outputId(), "recipe",
                    details.toString(), recipe.id(), details.toString(),
                    recipe.outputCount() * executions, localPhase, localUncertainty, childProof,
                    ancestry, renumber(steps));
            phase = maxPhase(phase, localPhase); uncertainty = Math.max(uncertainty, localUncertainty);
            // The signature lists, for each quantity, the sorted ids of its child routes. A recipe
            // rebuilt from the same children matches its earlier option in addOption, while one
            // built from new children does not.
            signature.append('|').append(output).append(':').append(childProof.stream().map(route -> route.id).sorted().collect(Collectors.joining(",")));
        }
        return any ? new Option(recipe.outputId(), costs, routes, phase, uncertainty, signature.toString()) : null;
    }

    private static List<Option> stationOptions(CodexData.RecipeDef recipe, Model model, String exclude) {
        List<Option> result = new ArrayList<>();
        // A null station is treated as ordinary crafting.
        String station = recipe.station() == null ? "crafting" : recipe.station();
        // Shapes up to 2×2 need no station and leave the list empty; larger shapes need a crafting
        // table.
        if (station.equals("crafting") && (recipe.width() > 2 || recipe.height() > 2)) {
            Option stationOption = best("minecraft:crafting_table", 1, model, exclude);
            if (stationOption == null) return null;
            result.add(stationOption);
        } else if (station.equals("stonecutter")) {
            Option stationOption = best("minecraft:stonecutter", 1, model, exclude);
            if (stationOption == null) return null; result.add(stationOption);
        } else if (station.equals("furnace")) {
            Option stationOption = best("minecraft:furnace", 1, model, exclude);
            Option fuel = bestFuel(1, model, exclude);
            if (stationOption == null || fuel == null) return null; result.add(stationOption); result.add(fuel);
        } else if (station.equals("blast_furnace")) {
            Option stationOption = best("minecraft:blast_furnace", 1, model, exclude);
            Option fuel = bestFuel(1, model, exclude);
            if (stationOption == null || fuel == null) return null; result.add(stationOption); result.add(fuel);
        } else if (station.equals("smoker")) {
            Option stationOption = best("minecraft:smoker", 1, model, exclude);
            Option fuel = bestFuel(1, model, exclude);
            if (stationOption == null || fuel == null) return null; result.add(stationOption); result.add(fuel);
        } else if (station.equals("smithing_table")) {
            Option stationOption = best("minecraft:smithing_table", 1, model, exclude);
            if (stationOption == null) return null; result.add(stationOption);
        } else if (station.equals("cartography_table")) {
            Option stationOption = best("minecraft:cartography_table", 1, model, exclude);
            if (stationOption == null) return null; result.add(stationOption);
        } else if (station.equals("farmland")) {
            Option hoe = bestHoe(model, exclude);
            if (hoe == null) return null; result.add(hoe);
        }
        return result;
    }

    /**
     * Pickaxe needs map to minimum tiers 1 to 4 as assigned by pickTier. exclude is passed down so
     * that no chosen prerequisite already depends on the item being sourced.
     */
    private static Option needOption(Need need, Model model, String exclude) {
        return switch (need) {
            case WOOD_PICK -> bestPickaxe(1, model, exclude);
            case STONE_PICK -> bestPickaxe(2, model, exclude);
            case IRON_PICK -> bestPickaxe(3, model, exclude);
            case DIAMOND_PICK -> bestPickaxe(4, model, exclude);
            case FUEL -> bestFuel(1, model, exclude);
            case HOE -> bestHoe(model, exclude);
            case NETHER -> netherAccess(model, exclude);
            case END -> endAccess(model, exclude);
        };
    }

    private static Option netherAccess(Model model, String exclude) {
        Option ignition = bestAny(List.of("minecraft:flint_and_steel", "minecraft:fire_charge"), 1, model, exclude);
        // Both routes need ignition, so its absence ends the search before either route is priced.
        if (ignition == null) return null;
        Option bucket = bestAny(List.of("minecraft:bucket", "minecraft:water_bucket", "minecraft:lava_bucket"), 1, model, exclude);
        Option obsidian = best("minecraft:obsidian", 10, model, exclude);
        double bucketRoute = bucket == null ? INF : bucket.cost(1) + ignition.cost(1) + 18.0;
        double obsidianRoute = obsidian == null ? INF : obsidian.cost(10) + ignition.cost(1) + 8.0;
        if (bucketRoute >= INF && obsidianRoute >= INF) return null;
        boolean useBucket = bucketRoute <= obsidianRoute;
        List<Option> children = useBucket ? List.of(bucket, ignition) : List.of(obsidian, ignition);
        double base = Math.min(bucketRoute, obsidianRoute);
        // Access is a one-time capability, so every sampled quantity shares the same cost and the
        // same route.
        double[] costs = new double[QUANTITIES.length]; Arrays.fill(costs, base);
        Set<String> ancestry = new HashSet<>(); ancestry.add("@nether");
        List<Step> steps = new ArrayList<>(); List<Route> proof = new ArrayList<>();
        // Nether access is at least EARLY_EXPLORATION with uncertainty 0.35, and both rise to
        // match its children.
        Phase phase = Phase.EARLY_EXPLORATION; double uncertainty = 0.35;
        for (Option child : children) {
            // The obsidian child is proven at ten units and every other child at one.
            Route route = child.route(useBucket ? 1 : child == obsidian ? 10 : 1);
            ancestry.addAll(route.ancestry); steps.addAll(route.flatSteps); proof.add(route);
            phase = maxPhase(phase, child.phase); uncertainty = Math.max(uncertainty, child.uncertainty);
        }
        steps.add(new Step(0, "capability", useBucket ? "minecraft:bucket" : "minecraft:obsidian",
                "", "", "minecraft:nether_portal", 1,
                useBucket ? "Construct and ignite a lava-cast portal" : "Build and ignite a portal from ten physical obsidian"));
        Route route = new Route("cap:nether", "@nether", "capability", useBucket
                ? "physical bucket + ignition + world lava/water" : "10 physical Obsidian + ignition",
                "", "", 1, phase, uncertainty, proof, ancestry, renumber(steps));
        Route[] routes = new Route[QUANTITIES.length]; Arrays.fill(routes, route);
        return new Option("@nether", costs, routes, route.phase, route.uncertainty,
                "CAP:NETHER:" + proof.stream().map(item -> item.id).collect(Collectors.joining(":")));
    }

    /**
     * End access needs fourteen eyes. Its cost is their 14-unit cost plus a flat 25.0 for
     * stronghold travel, its phase is at least MINING_OR_STRUCTURE and its uncertainty at least
     * 0.30. Like Nether access, it is never added to the model and is rebuilt on every request.
     */
    private static Option endAccess(Model model, String exclude) {
        Option eye = best("minecraft:ender_eye", 14, model, exclude);
        if (eye == null) return null;
        double[] costs = new double[QUANTITIES.length]; Arrays.fill(costs, eye.cost(14) + 25.0);
        Set<String> ancestry = new HashSet<>(); ancestry.add("@end");
        ancestry.addAll(eye.route(14).ancestry);
        List<Step> steps = new ArrayList<>(eye.route(14).flatSteps);
        steps.add(new Step(0, "capability", "minecraft:ender_eye", "", "", "minecraft:end_portal", 14,
                "Locate the stronghold and fill the portal frames"));
        Route route = new Route("cap:end", "@end", "capability", "14 physical Eyes plus stronghold travel", "", "", 1,
                maxPhase(Phase.MINING_OR_STRUCTURE, eye.phase), Math.max(0.30, eye.uncertainty),
                List.of(eye.route(14)), ancestry, renumber(steps));
        Route[] routes = new Route[QUANTITIES.length]; Arrays.fill(routes, route);
        return new Option("@end", costs, routes, route.phase, route.uncertainty, "CAP:END:" + eye.route(14).id);
    }

    /**
     * Cheapest stored option for one item at a quantity, skipping options whose route at that
     * quantity contains exclude. A null exclude turns the filter off, as the result builders use
     * it.
     */
    private static Option best(String item, int quantity, Model model, String exclude) {
        List<Option> options = model.options.getOrDefault(item, List.of());
        Option best = null; double bestCost = INF;
        for (Option option : options) {
            if (exclude != null && option.route(quantity).ancestry.contains(exclude)) continue;
            double cost = option.cost(quantity);
            if (cost < bestCost) { bestCost = cost; best = option; }
        }
        return best;
    }

    /**
     * Cheapest option across several items; on a tie the item that comes first in collection order
     * is kept.
     */
    private static Option bestAmong(Collection<String> items, int quantity, Model model, String exclude) {
        Option best = null; double bestCost = INF;
        for (String item : items) {
            Option option = best(item, quantity, model, exclude);
            if (option != null && option.cost(quantity) < bestCost) {
                best = option; bestCost = option.cost(quantity);
            }
        }
        return best;
    }

    private static Option bestAny(Collection<String> items, int quantity, Model model, String exclude) {
        return bestAmong(items, quantity, model, exclude);
    }

    /**
     * Considers every profiled item whose mining tier meets the minimum, so a diamond-tier pickaxe
     * satisfies a stone-tier need if it is the cheapest. Tiers come only from the _pickaxe name
     * rule.
     */
    private static Option bestPickaxe(int tier, Model model, String exclude) {
        Option best = null; double bestCost = INF;
        for (ItemProfile profile : model.profiles.values()) {
            if (profile.miningTier < tier) continue;
            Option option = best(profile.id, 1, model, exclude);
            if (option != null && option.cost(1) < bestCost) {
                best = option; bestCost = option.cost(1);
            }
        }
        return best;
    }

    /**
     * Cheapest single hoe among profiles flagged by the _hoe suffix.
     */
    private static Option bestHoe(Model model, String exclude) {
        Option best = null; double bestCost = INF;
        for (ItemProfile profile : model.profiles.values()) {
            if (!profile.hoe) continue;
            Option option = best(profile.id, 1, model, exclude);
            if (option != null && option.cost(1) < bestCost) {
                best = option; bestCost = option.cost(1);
            }
        }
        return best;
    }

    /**
     * Cheapest fuel item at the given quantity, using the flags set from isFuel.
     */
    private static Option bestFuel(int quantity, Model model, String exclude) {
        Option best = null; double bestCost = INF;
        for (ItemProfile profile : model.profiles.values()) {
            if (!profile.fuel) continue;
            Option option = best(profile.id, quantity, model, exclude);
            if (option != null && option.cost(quantity) < bestCost) {
                best = option; bestCost = option.cost(quantity);
            }
        }
        return best;
    }

    /**
     * Inserts a candidate into an item's option list and reports whether it was accepted, which
     * drives solve's stop test. A candidate with an existing signature is rejected unless it
     * dominates that entry, and any entry that dominates it also rejects it. An accepted candidate
     * evicts the entries it dominates. The list is then re-sorted by routeQuality and cut to
     * MAX_ROUTES_PER_ITEM, so a candidate ranked seventh is dropped although true is still
     * returned.
     */
    private static boolean addOption(Model model, String item, Option candidate) {
        List<Option> options = model.options.computeIfAbsent(item, ignored -> new ArrayList<>());
        for (Option existing : options) if (existing.signature.equals(candidate.signature) && !dominates(candidate, existing)) return false;
        for (Option existing : options) if (dominates(existing, candidate)) return false;
        options.removeIf(existing -> dominates(candidate, existing));
        options.add(candidate);
        options.sort(Comparator.comparingDouble(DifficultyV5Engine::routeQuality));
        if (options.size() > MAX_ROUTES_PER_ITEM) options.subList(MAX_ROUTES_PER_ITEM, options.size()).clear();
        return true;
    }

    /**
     * a dominates b when it is no later in phase, no more uncertain and no more expensive at any
     * sampled quantity, and strictly better in at least one of these; the 1e-9 margin absorbs
     * rounding. Equal options dominate neither way, so identical options with different signatures
     * can both stay.
     */
    private static boolean dominates(Option a, Option b) {
        if (a.phase.level > b.phase.level || a.uncertainty > b.uncertainty + 1.0e-9) return false;
        boolean strict = a.phase.level < b.phase.level || a.uncertainty + 1.0e-9 < b.uncertainty;
        for (int i = 0; i < a.costs.length; i++) {
            if (a.costs[i] > b.costs[i] + 1.0e-9) return false;
            if (a.costs[i] + 1.0e-9 < b.costs[i]) strict = true;
        }
        return strict;
    }

    /**
     * Sort key for addOption, where lower is better. It sums log1p of every sampled cost, weighted
     * 1.2 for the five smallest quantities (1 to 6) and 0.7 for the rest, then adds 3 per phase
     * level and 8 per unit of uncertainty. Because of the logarithm, an INF slot adds only about
     * 34.5 before weighting.
     */
    private static double routeQuality(Option option) {
        double amortization = 0.0;
        for (int i = 0; i < option.costs.length; i++) {
            amortization += Math.log1p(option.costs[i]) * (i < 5 ? 1.2 : 0.7);
        }
        return amortization + option.phase.level * 3.0 + option.uncertainty * 8.0;
    }

    /**
     * Turns the solved model into the result: a fixed set of capabilities kept in insertion order,
     * three severities derived from them, the Difficulty verdict, the reason lines, and a per-item
     * table. Every lookup passes a null exclude because no new proof is being built here.
     */
    private static Evaluation buildEvaluation(long seed, Model model, long elapsed) {
        Map<String, Capability> capabilities = new LinkedHashMap<>();
        capabilities.put("crafting_table", cap("crafting_table", "3×3 crafting", best("minecraft:crafting_table", 1, model, null), 1));
        capabilities.put("stone_mining", cap("stone_mining", "stone-tier mining", bestPickaxe(2, model, null), 1));
        capabilities.put("iron_mining", cap("iron_mining", "iron-tier mining", bestPickaxe(3, model, null), 1));
        capabilities.put("diamond_mining", cap("diamond_mining", "diamond-tier mining", bestPickaxe(4, model, null), 1));
        capabilities.put("furnace", cap("furnace", "furnace processing", bestAny(List.of("minecraft:furnace",
                "minecraft:blast_furnace", "minecraft:smoker"), 1, model, null), 1));
        capabilities.put("bucket", cap("bucket", "physical bucket", bestAny(List.of("minecraft:bucket",
                "minecraft:water_bucket", "minecraft:lava_bucket"), 1, model, null), 1));
        capabilities.put("ignition", cap("ignition", "portal ignition", bestAny(List.of("minecraft:flint_and_steel",
                "minecraft:fire_charge"), 1, model, null), 1));
        capabilities.put("food", foodCapability(model));
        capabilities.put("melee", meleeCapability(model));
        capabilities.put("armor", armorCapability(model));
        capabilities.put("ranged", rangedCapability(model));
        capabilities.put("bed", bedCapability(model));
        capabilities.put("dragon_fight", dragonFightCapability(model));
        capabilities.put("ender_eyes", cap("ender_eyes", "14 physical Ender Eyes", best("minecraft:ender_eye", 14, model, null), 14));
        capabilities.put("nether", cap("nether", "Nether access", netherAccess(model, null), 1));
        capabilities.put("end", cap("end", "End access", endAccess(model, null), 1));

        // Each severity runs from 0 (favourable) to 3 (unproven or blocked), matching
        // severityWord.
        int opening = severityOpening(capabilities.get("crafting_table"), capabilities.get("stone_mining"), capabilities.get("food"));
        int completion = severityCompletion(capabilities.get("ender_eyes"), capabilities.get("end"), capabilities.get("dragon_fight"));
        int survival = severitySurvival(capabilities.get("food"), capabilities.get("melee"), capabilities.get("armor"));
        Difficulty difficulty;
        // BRUTAL when opening and completion are both blocked, HARD when either is, TRICKY when
        // any severity reaches 2, EASY when opening and completion are 0 and survival is at most
        // 1, otherwise NORMAL. Opening 1, completion 0 and survival 1 therefore give NORMAL.
        if (opening >= 3 && completion >= 3) difficulty = Difficulty.BRUTAL;
        else if (opening >= 3 || completion >= 3) difficulty = Difficulty.HARD;
        else if (opening >= 2 || completion >= 2 || survival >= 2) difficulty = Difficulty.TRICKY;
        else if (opening == 0 && completion == 0 && survival <= 1) difficulty = Difficulty.EASY;
        else difficulty = Difficulty.NORMAL;

        List<String> reasons = new ArrayList<>();
        reasons.add(reason(capabilities.get("crafting_table"), "3×3 crafting"));
        reasons.add(reason(capabilities.get("stone_mining"), "stone-tier mining"));
        reasons.add(reason(capabilities.get("ender_eyes"), "Ender Eye supply"));
        reasons.add(reason(capabilities.get("dragon_fight"), "dragon-fight preparation"));
        reasons.add(reason(capabilities.get("food"), "food reserve"));
        reasons.add("Item names receive no prestige bonus: diamonds, logs, flowers and every other physical output matter only through their direct physical behavior and the exact recipes reachable from their own crafting identity.");
        reasons.add("No generic world fallback is used. Items without a rule-backed world source remain unproven unless an executable recipe produces them.");

        int reachable = 0, reachableRecipes = 0, reachableDirect = 0, unproven = 0;
        Map<String, ItemResult> items = new TreeMap<>();
        // An item is proven when any option exists at quantity 1. Whether it counts as direct or
        // recipe-reached depends on the kind of that cheapest route, so an item with both kinds of
        // source is counted once.
        for (String item : model.allItems) {
            Option best = best(item, 1, model, null);
            Option fourteen = best(item, 14, model, null);
            ItemProfile profile = model.profiles.get(item);
            boolean proven = best != null;
            if (proven) {
                reachable++;
                if (best.route(1).kind.equals("world")) reachableDirect++; else reachableRecipes++;
            } else unproven++;
            // The crafting identity is the item itself unless the codex data maps it to another
            // id.
            String identity = model.data.actsAs().getOrDefault(item, item);
            items.put(item, new ItemResult(item, identity, proven, proven ? best.cost(1) : INF,
                    fourteen == null ? INF : fourteen.cost(14), proven ? best.phase : Phase.NONE,
                    proven ? best.uncertainty : 1.0,
                    profile.sources.isEmpty() ? "recipe-only or no proven direct source"
                            : profile.sources.stream().map(DirectSource::acquisitionClass).distinct().collect(Collectors.joining("; ")),
                    List.copyOf(profile.utilities), proven ? best.route(1).detail : "No executable route proven",
                    model.data.actsAs().containsKey(item)));
        }
        // Confidence averages the uncertainty of proven capabilities only. With none proven the
        // mean is 1.0, which gives low; a mean of 0.40 gives medium.
        double meanUncertainty = capabilities.values().stream().filter(Capability::proven)
                .mapToDouble(Capability::uncertainty).average().orElse(1.0);
        String confidence = meanUncertainty < 0.30 ? "medium-high" : (meanUncertainty < 0.55 ? "medium" : "low");
        String summary = "Opening=" + severityWord(opening) + ", completion=" + severityWord(completion)
                + ", survival=" + severityWord(survival) + ". " + reachable + " of "
                + model.allItems.size() + " physical items have a proven source or executable recipe route.";
        return new Evaluation(seed, difficulty, "Could be " + difficulty.display + " to beat.",
                confidence, summary, List.copyOf(reasons), Collections.unmodifiableMap(new LinkedHashMap<>(capabilities)),
                Collections.unmodifiableMap(new TreeMap<>(items)), model.allItems.size(), reachable,
                reachableRecipes, reachableDirect, unproven, model.data.recipes().size(),
                model.executableRecipes, model.invalidCycles, elapsed);
    }

    /**
     * Wraps an option as a capability priced and proven at the given quantity; a null option
     * becomes the unproven form.
     */
    private static Capability cap(String id, String display, Option option, int quantity) {
        if (option == null) return new Capability(id, display, false, INF, Phase.NONE, 1.0, "No executable route proven", List.of());
        return new Capability(id, display, true, option.cost(quantity), option.phase, option.uncertainty,
                option.route(quantity).detail, option.route(quantity).flatSteps);
    }

    /**
     * Picks the cheapest edible reserve. The amount per food is the larger of 40 / hunger and 48 /
     * saturation, rounded up and clamped to 4..48. Bread (5, 6.0) needs 8, cooked beef (8, 12.8)
     * needs 5, and raw cod (2, 0.4) would need 120, so it is clamped to 48. Saturation below 0.1
     * counts as 0.1, and cost lookups price 5 units as 6.
     */
    private static Capability foodCapability(Model model) {
        Option best = null; double bestCost = INF; String bestItem = ""; int bestQty = 0;
        for (ItemProfile profile : model.profiles.values()) {
            if (profile.hunger <= 0) continue;
            int quantity = Math.max(4, Math.min(48, (int) Math.ceil(Math.max(40.0 / profile.hunger, 48.0 / Math.max(0.1, profile.saturation)))));
            Option option = best(profile.id, quantity, model, null);
            if (option != null && option.cost(quantity) < bestCost) { best = option; bestCost = option.cost(quantity); bestItem = profile.id; bestQty = quantity; }
        }
        if (best == null) return new Capability("food", "food reserve", false, INF, Phase.NONE, 1.0, "No modeled edible physical item is reachable", List.of());
        return new Capability("food", "food reserve", true, bestCost, best.phase, best.uncertainty,
                bestQty + " × physical " + human(bestItem), best.route(bestQty).flatSteps);
    }

    /**
     * Only items with attack of at least 5.0 qualify. That excludes wooden and golden swords (4.0)
     * but admits stone swords, axes, the mace and the trident.
     */
    private static Capability meleeCapability(Model model) {
        Option best = null; double bestCost = INF; String bestItem = "";
        for (ItemProfile profile : model.profiles.values()) {
            if (profile.attack < 5.0) continue;
            Option option = best(profile.id, 1, model, null);
            if (option != null && option.cost(1) < bestCost) { best = option; bestCost = option.cost(1); bestItem = profile.id; }
        }
        return best == null ? new Capability("melee", "usable melee weapon", false, INF, Phase.NONE, 1.0, "No weapon route", List.of())
                : new Capability("melee", "usable melee weapon", true, bestCost, best.phase, best.uncertainty, human(bestItem), best.route(1).flatSteps);
    }

    /**
     * Needs one proven piece for each of the four slots. The cheapest piece per slot is summed,
     * and a single empty slot makes the whole capability unproven.
     */
    private static Capability armorCapability(Model model) {
        double total = 0.0; Phase phase = Phase.HAND_COMMON; double uncertainty = 0.0;
        List<Step> steps = new ArrayList<>(); List<String> names = new ArrayList<>();
        for (int slot = 0; slot < 4; slot++) {
            Option best = null; double bestCost = INF; String bestItem = "";
            for (ItemProfile profile : model.profiles.values()) {
                if (profile.armorSlot != slot || profile.armorPoints <= 0) continue;
                Option option = best(profile.id, 1, model, null);
                if (option != null && option.cost(1) < bestCost) { best = option; bestCost = option.cost(1); bestItem = profile.id; }
            }
            if (best == null) return new Capability("armor", "four distinct armor slots", false, INF, Phase.NONE, 1.0, "At least one armor slot has no proven route", List.of());
            total += bestCost; phase = maxPhase(phase, best.phase); uncertainty = Math.max(uncertainty, best.uncertainty);
            steps.addAll(best.route(1).flatSteps); names.add(human(bestItem));
        }
        return new Capability("armor", "four distinct armor slots", true, total, phase, uncertainty, String.join(" + ", names), renumber(steps));
    }

    /**
     * Needs a bow or crossbow plus 32 arrows; only the plain arrow item is priced as ammunition.
     */
    private static Capability rangedCapability(Model model) {
        Option weapon = bestAny(List.of("minecraft:bow", "minecraft:crossbow"), 1, model, null);
        Option ammo = best("minecraft:arrow", 32, model, null);
        if (weapon == null || ammo == null) return new Capability("ranged", "ranged weapon with ammunition", false, INF, Phase.NONE, 1.0, "Requires both a physical bow/crossbow and physical arrows", List.of());
        List<Step> steps = new ArrayList<>(weapon.route(1).flatSteps); steps.addAll(ammo.route(32).flatSteps);
        return new Capability("ranged", "ranged weapon with ammunition", true, weapon.cost(1) + ammo.cost(32),
                maxPhase(weapon.phase, ammo.phase), Math.max(weapon.uncertainty, ammo.uncertainty),
                human(weapon.item) + " + 32 Arrows", renumber(steps));
    }

    /**
     * Requires food and melee, then picks the cheaper of two plans: adding the ranged capability,
     * or adding four beds plus a flat 18.0. A tie goes to the ranged plan, and the bed plan's
     * uncertainty is raised to at least 0.45. When both plans cost INF, the ranged branch is taken
     * and reports no route.
     */
    private static Capability dragonFightCapability(Model model) {
        Capability food = foodCapability(model);
        Capability melee = meleeCapability(model);
        Capability ranged = rangedCapability(model);
        bedCapability(model);
        if (!food.proven() || !melee.proven()) return new Capability("dragon_fight", "dragon-fight preparation", false, INF, Phase.NONE, 1.0, "Requires at least food and a physical melee weapon", List.of());
        double rangedCost = ranged.proven() ? food.effort() + melee.effort() + ranged.effort() : INF;
        Option beds = bestBedQuantity(4, model);
        double bedCost = beds == null ? INF : food.effort() + melee.effort() + beds.cost(4) + 18.0;
        List<Step> steps = new ArrayList<>(); Phase phase = maxPhase(food.phase(), melee.phase());
        double uncertainty = Math.max(food.uncertainty(), melee.uncertainty()); double effort;
        String detail;
        if (rangedCost <= bedCost) {
            if (!ranged.proven()) return new Capability("dragon_fight", "dragon-fight preparation", false, INF, Phase.NONE, 1.0, "No ranged or bed-assisted fight route proven", List.of());
            effort = rangedCost; phase = maxPhase(phase, ranged.phase()); uncertainty = Math.max(uncertainty, ranged.uncertainty());
            steps.addAll(food.steps()); steps.addAll(melee.steps()); steps.addAll(ranged.steps());
            detail = "food + melee weapon + ranged weapon and ammunition";
        } else {
            effort = bedCost; Route route = beds.route(4); phase = maxPhase(phase, beds.phase);
            uncertainty = Math.max(Math.max(uncertainty, beds.uncertainty), 0.45);
            steps.addAll(food.steps()); steps.addAll(melee.steps()); steps.addAll(route.flatSteps);
            detail = "food + melee weapon + 4 physical beds (riskier End strategy)";
        }
        return new Capability("dragon_fight", "dragon-fight preparation", true, effort, phase, uncertainty, detail, renumber(steps));
    }

    /**
     * Cheapest option supplying several beds of one item. Village beds have no per-unit cost, so
     * four cost the same flat 18.0 as one.
     */
    private static Option bestBedQuantity(int quantity, Model model) {
        Option best = null; double bestCost = INF;
        for (ItemProfile profile : model.profiles.values()) {
            if (!profile.bed) continue;
            Option option = best(profile.id, quantity, model, null);
            if (option != null && option.cost(quantity) < bestCost) { best = option; bestCost = option.cost(quantity); }
        }
        return best;
    }

    /**
     * Cheapest single bed among items with the _bed suffix.
     */
    private static Capability bedCapability(Model model) {
        Option best = null; double bestCost = INF; String bestItem = "";
        for (ItemProfile profile : model.profiles.values()) {
            if (!profile.bed) continue;
            Option option = best(profile.id, 1, model, null);
            if (option != null && option.cost(1) < bestCost) { best = option; bestCost = option.cost(1); bestItem = profile.id; }
        }
        return best == null ? new Capability("bed", "physical bed", false, INF, Phase.NONE, 1.0, "No bed route", List.of())
                : new Capability("bed", "physical bed", true, bestCost, best.phase, best.uncertainty, human(bestItem), best.route(1).flatSteps);
    }

    /**
     * Opening is blocked (3) without a crafting table or a stone-tier pickaxe. Otherwise effort is
     * table plus pickaxe plus a quarter of food effort capped at 40, or plus 30 with no food. 10.0
     * + 15.0 + 20.0 / 4 = 30.0 scores 0 when both phases are at most EARLY_EXPLORATION. Effort
     * under 95 with phases up to MINING_OR_STRUCTURE scores 1.
     */
    private static int severityOpening(Capability crafting, Capability stone, Capability food) {
        if (!crafting.proven() || !stone.proven()) return 3;
        double effort = crafting.effort() + stone.effort() + (food.proven() ? Math.min(40.0, food.effort() / 4.0) : 30.0);
        int phase = Math.max(crafting.phase().level, stone.phase().level);
        if (phase <= 1 && effort < 35) return 0;
        if (phase <= 2 && effort < 95) return 1;
        return 2;
    }

    /**
     * Completion is blocked when eyes, End access or dragon-fight preparation is unproven, or when
     * the eyes themselves need the End. Effort is eye effort plus half the fight effort, the half
     * capped at 220. Eyes at 120 and a fight at 100 give 170, which scores 0 only with both phases
     * at most EARLY_EXPLORATION and uncertainty under 0.55.
     */
    private static int severityCompletion(Capability eyes, Capability end, Capability fight) {
        if (!eyes.proven() || !end.proven() || !fight.proven()) return 3;
        if (eyes.phase().level >= Phase.END.level) return 3;
        double effort = eyes.effort() + Math.min(220.0, fight.effort() / 2.0);
        double uncertainty = Math.max(eyes.uncertainty(), fight.uncertainty());
        int phase = Math.max(eyes.phase().level, fight.phase().level);
        if (phase <= 1 && effort < 180 && uncertainty < 0.55) return 0;
        if (phase <= 3 && effort < 500 && uncertainty < 0.75) return 1;
        return 2;
    }

    /**
     * Unproven food counts 2 and food with effort above 100 counts 1; missing melee and missing
     * armor count 1 each, and the total is capped at 3. So no food and no armor gives 3.
     */
    private static int severitySurvival(Capability food, Capability melee, Capability armor) {
        int missing = 0;
        if (!food.proven()) missing += 2; else if (food.effort() > 100) missing++;
        if (!melee.proven()) missing++;
        if (!armor.proven()) missing++;
        return Math.min(3, missing);
    }

    /**
     * Any severity outside 0 to 2 reads as unproven or blocked.
     */
    private static String severityWord(int severity) {
        return switch (severity) { case 0 -> "favourable"; case 1 -> "ordinary"; case 2 -> "awkward/uncertain"; default -> "unproven or blocked"; };
    }

    /**
     * Formats one reason line from the capability's stage description, its effort to one decimal
     * place and its route summary.
     */
    private static String reason(Capability capability, String label) {
        if (!capability.proven()) return label + ": no executable route was proven without fictional fallback acquisition.";
        return label + ": " + humanPhase(capability.phase()) + ", effort " + fmt(capability.effort()) + ", route " + capability.routeSummary() + ".";
    }

    /**
     * Derives an item's behaviour only from its id path after the namespace, so several rules can
     * apply to one item; lava_bucket, for example, is both a bucket and a fuel. Food and armor
     * values come from the FOOD and ARMOR tables. Every item ends with at least one utility line
     * before its direct sources are attached.
     */
    private static ItemProfile profile(String item, Set<String> tags) {
        ItemProfile profile = new ItemProfile(item);
        profile.tags.addAll(tags);
        String path = strip(item);
        if (path.endsWith("_pickaxe")) { profile.miningTier = pickTier(path); profile.utilities.add("physical mining tool tier " + profile.miningTier); }
        if (path.endsWith("_hoe")) { profile.hoe = true; profile.utilities.add("physical hoe creates farmland"); }
        if (path.endsWith("_sword")) { profile.attack = swordAttack(path); profile.utilities.add("physical melee weapon"); }
        if (path.endsWith("_axe")) { profile.attack = 6.0; profile.utilities.add("physical axe and melee weapon"); }
        if (path.equals("mace") || path.equals("trident")) { profile.attack = 8.0; profile.utilities.add("physical combat weapon"); }
        if (path.equals("bow")) { profile.bow = true; profile.utilities.add("physical ranged weapon; ammunition required"); }
        if (path.equals("crossbow")) { profile.crossbow = true; profile.utilities.add("physical ranged weapon; ammunition required"); }
        if (path.equals("arrow") || path.endsWith("_arrow")) { profile.arrow = true; profile.utilities.add("physical projectile ammunition"); }
        if (path.endsWith("_bed")) { profile.bed = true; profile.utilities.add("sleep/spawn reset and explosion strategy"); }
        if (path.equals("shield")) { profile.shield = true; profile.utilities.add("physical shield"); }
        if (path.equals("bucket") || path.endsWith("_bucket")) { profile.bucket = true; profile.utilities.add("physical container/fluid utility"); }
        if (path.equals("flint_and_steel") || path.equals("fire_charge")) { profile.ignition = true; profile.utilities.add("physical fire/portal ignition"); }
        if (path.equals("ender_eye")) { profile.eye = true; profile.utilities.add("locates stronghold and fills End portal frame"); }
        if (isFuel(path)) { profile.fuel = true; profile.utilities.add("physical furnace fuel"); }
        applyFood(profile, path); applyArmor(profile, path);
        if (isStation(path)) { profile.station = true; profile.utilities.add("physical processing/crafting station"); }
        // The technical flag later suppresses every direct source for the item.
        if (isTechnical(path)) { profile.technical = true; profile.utilities.add("technical/creative-only item; no survival source modeled"); }
        if (path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_planks") || path.endsWith("_stem") || path.endsWith("_hyphae")) profile.utilities.add("placeable building material");
        if (path.equals("diamond")) profile.utilities.add("beacon payment/trim material only; no inherent crafting prestige");
        if (path.endsWith("_ore") || path.startsWith("deepslate_") && path.endsWith("_ore")) profile.utilities.add("physical ore block requires a block-preserving route such as Silk Touch; ordinary mining drops another physical item");
        if (profile.utilities.isEmpty()) profile.utilities.add("counted as a physical graph item; no major beat-critical direct behavior modeled");
        addDirectSources(profile, path, tags);
        return profile;
    }

    /**
     * Attaches world acquisition rules by id path or tag. Each matching rule adds its own source,
     * so an item can have several. Technical items get none and can only be reached through a
     * recipe.
     */
    private static void addDirectSources(ItemProfile p, String path, Set<String> tags) {
        if (p.technical) return;
        // Overworld logs and wood only: isOverworldLog excludes stripped, crimson and warped
        // variants.
        if (isOverworldLog(path)) source(p, 1.5, 0.18, Phase.HAND_COMMON, 0.12, "overworld vegetation", Set.of(), "Break a naturally generated Overworld trunk by hand", true);
        if (path.equals("bamboo")) source(p, 2.0, 0.12, Phase.EARLY_EXPLORATION, 0.25, "bamboo biome source", Set.of(), "Find and break bamboo", true);
        if (Set.of("dirt", "coarse_dirt", "rooted_dirt", "sand", "red_sand", "gravel", "clay_ball", "mud").contains(path)) source(p, 1.5, 0.10, Phase.HAND_COMMON, 0.10, "common terrain", Set.of(), "Collect from common terrain", true);
        // Flowers are matched through the tag index, so when the tag files could not be read only
        // pink_petals gets this source.
        if (tags.contains("minecraft:flowers") || tags.contains("minecraft:small_flowers") || tags.contains("minecraft:tall_flowers") || path.equals("pink_petals")) source(p, 3.0, 0.12, Phase.EARLY_EXPLORATION, 0.25, "biome vegetation", Set.of(), "Find in an appropriate Overworld biome", true);
        if (path.endsWith("_sapling") || Set.of("sugar_cane", "cactus", "kelp", "sweet_berries", "glow_berries", "brown_mushroom", "red_mushroom", "cocoa_beans", "pumpkin", "melon_slice").contains(path)) source(p, 4.0, 0.18, Phase.EARLY_EXPLORATION, 0.30, "renewable vegetation", Set.of(), "Find an appropriate biome or natural source", true);
        if (Set.of("beef", "porkchop", "chicken", "mutton", "rabbit", "cod", "salmon", "tropical_fish", "pufferfish", "leather", "feather", "wool", "white_wool", "egg").contains(path)) source(p, 5.0, 0.35, Phase.EARLY_EXPLORATION, 0.25, "passive animal/fishing source", Set.of(), "Obtain from animals or fishing", true);
        if (Set.of("string", "bone", "rotten_flesh", "spider_eye", "gunpowder", "slime_ball", "ender_pearl").contains(path)) source(p, 8.0, 0.45, Phase.EARLY_EXPLORATION, 0.38, "mob drop", Set.of(), "Obtain from an appropriate mob or equivalent natural source", true);
        if (Set.of("apple", "carrot", "potato", "beetroot", "wheat_seeds", "beetroot_seeds", "melon_seeds", "pumpkin_seeds").contains(path)) source(p, 7.0, 0.25, Phase.EARLY_EXPLORATION, 0.38, "crop, leaf or village source", Set.of(), "Find an initial crop/plant source; farming can renew it", true);
        // Stone needs a pickaxe of tier 1 or higher; the need is resolved later, when directOption
        // turns the source into an option.
        if (Set.of("cobblestone", "cobbled_deepslate", "andesite", "diorite", "granite", "tuff", "calcite", "dripstone_block", "pointed_dripstone").contains(path)) source(p, 4.0, 0.18, Phase.EARLY_EXPLORATION, 0.20, "common mined stone", Set.of(Need.WOOD_PICK), "Mine common stone with a physical pickaxe", true);
        if (path.equals("coal")) source(p, 7.0, 0.25, Phase.EARLY_EXPLORATION, 0.25, "coal mining", Set.of(Need.WOOD_PICK), "Mine coal ore", true);
        if (path.equals("raw_copper")) source(p, 9.0, 0.25, Phase.MINING_OR_STRUCTURE, 0.25, "copper mining", Set.of(Need.STONE_PICK), "Mine copper ore", true);
        if (path.equals("raw_iron")) source(p, 12.0, 0.32, Phase.MINING_OR_STRUCTURE, 0.28, "iron mining", Set.of(Need.STONE_PICK), "Mine iron ore", true);
        if (path.equals("raw_gold")) source(p, 22.0, 0.38, Phase.MINING_OR_STRUCTURE, 0.35, "gold mining", Set.of(Need.IRON_PICK), "Mine gold ore", true);
        if (path.equals("diamond")) source(p, 35.0, 0.55, Phase.MINING_OR_STRUCTURE, 0.42, "diamond mining", Set.of(Need.IRON_PICK), "Mine diamond ore; the physical diamond has only its direct physical uses and its own shuffled crafting identity", false);
        if (path.equals("redstone") || path.equals("lapis_lazuli") || path.equals("emerald")) source(p, 24.0, 0.40, Phase.MINING_OR_STRUCTURE, 0.42, "deep ore mining", Set.of(Need.IRON_PICK), "Mine the corresponding ore", true);
        if (path.equals("obsidian")) source(p, 35.0, 0.45, Phase.MINING_OR_STRUCTURE, 0.35, "obsidian mining", Set.of(Need.DIAMOND_PICK), "Mine obsidian with a diamond-tier physical pickaxe", true);
        if (path.equals("amethyst_shard")) source(p, 25.0, 0.30, Phase.MINING_OR_STRUCTURE, 0.38, "amethyst geode", Set.of(Need.WOOD_PICK), "Find and harvest an amethyst geode", true);
        // Structure stations have high uncertainty and no per-unit cost, so they give a route to
        // the station when it cannot be crafted.
        if (path.equals("crafting_table")) source(p, 28.0, 0.0, Phase.MINING_OR_STRUCTURE, 0.65, "village/structure station", Set.of(), "Potentially find a physical crafting table in a structure", false);
        if (Set.of("furnace", "blast_furnace", "smoker", "stonecutter", "smithing_table", "cartography_table", "grindstone", "loom").contains(path)) source(p, 32.0, 0.0, Phase.MINING_OR_STRUCTURE, 0.65, "village/structure station", Set.of(), "Potentially find the physical station in a village or structure", false);
        if (path.endsWith("_bed")) source(p, 18.0, 0.0, Phase.EARLY_EXPLORATION, 0.50, "village bed", Set.of(), "Take a physical bed from a village", false);
        if (path.equals("bell")) source(p, 25.0, 0.0, Phase.MINING_OR_STRUCTURE, 0.55, "village block", Set.of(), "Collect from a village with suitable tool access", false);
        if (Set.of("polished_tuff", "tuff_bricks", "chiseled_tuff", "chiseled_tuff_bricks", "copper_bulb", "waxed_copper_bulb", "weathered_copper_bulb", "oxidized_copper_bulb", "trial_key", "ominous_trial_key", "breeze_rod", "heavy_core").contains(path)) source(p, 55.0, 0.50, Phase.MINING_OR_STRUCTURE, 0.70, "trial chamber", Set.of(Need.WOOD_PICK), "Find and loot/mine a trial chamber", false);
        // Rare loot has a steep per-unit cost, so 14 units of a specific structure item cost 80.0
        // + 2.5 × 14 = 115.0.
        if (path.contains("smithing_template") || path.endsWith("_pottery_sherd") || path.endsWith("_banner_pattern") || Set.of("heart_of_the_sea", "echo_shard", "recovery_compass", "enchanted_golden_apple").contains(path)) source(p, 80.0, 2.5, Phase.MINING_OR_STRUCTURE, 0.78, "specific structure loot", Set.of(), "Find the structure or archaeology source specific to this physical item", false);
        if (path.startsWith("music_disc_")) source(p, 70.0, 2.0, Phase.MINING_OR_STRUCTURE, 0.75, "rare loot/event", Set.of(), "Obtain through the disc's real chest or mob-event source", false);
        // Nether materials depend on the synthetic Nether access capability, so they become
        // provable only once a portal route exists.
        if (Set.of("netherrack", "soul_sand", "soul_soil", "basalt", "blackstone", "nether_quartz", "glowstone_dust", "nether_wart", "crimson_stem", "warped_stem", "crimson_fungus", "warped_fungus", "magma_cream").contains(path)) source(p, 12.0, 0.25, Phase.NETHER, 0.35, "Nether world source", Set.of(Need.NETHER), "Collect in the Nether", true);
        if (path.equals("blaze_rod")) source(p, 38.0, 0.75, Phase.NETHER, 0.55, "Nether fortress blaze drop", Set.of(Need.NETHER), "Find a fortress and defeat blazes", true);
        if (path.equals("ancient_debris") || path.equals("netherite_scrap")) source(p, 95.0, 1.8, Phase.NETHER, 0.70, "rare Nether mining", Set.of(Need.NETHER, Need.DIAMOND_PICK), "Mine ancient debris in the Nether", false);
        if (Set.of("end_stone", "chorus_fruit", "popped_chorus_fruit", "shulker_shell", "dragon_breath").contains(path) || path.startsWith("purpur_")) source(p, 15.0, 0.35, Phase.END, 0.30, "End world source", Set.of(Need.END), "Collect after reaching the End", true);
    }

    /**
     * Ids take the form world:<path>:<index>, where index is the number of sources already
     * attached, which keeps ids unique per item. The needs set is stored as an immutable copy.
     */
    private static void source(ItemProfile p, double fixed, double per, Phase phase, double uncertainty, String cls, Set<Need> needs, String detail, boolean renewable) {
        p.sources.add(new DirectSource("world:" + strip(p.id) + ":" + p.sources.size(), p.id, fixed, per, phase, uncertainty, cls, Set.copyOf(needs), detail, renewable));
    }

    /**
     * Double-checked lazy load. The volatile read skips locking after the first load, and the
     * check is repeated under the class lock so only one thread reads the resource. If loading
     * throws, the field stays null and a later call tries again.
     */
    private static SortedSet<String> baseItemIds() throws IOException {
        SortedSet<String> ids = BASE_ITEM_IDS;
        if (ids != null) return ids;
        synchronized (DifficultyV5Engine.class) {
            if (BASE_ITEM_IDS == null) BASE_ITEM_IDS = Collections.unmodifiableSortedSet(loadAllItemIds());
            return BASE_ITEM_IDS;
        }
    }

    /**
     * Same lazy pattern. Each tag set is copied into a sorted unmodifiable set, and the map itself
     * is wrapped unmodifiable before it is published. loadTagIndex swallows exceptions, so an
     * empty or partial index is kept for the rest of the run.
     */
    private static Map<String, Set<String>> tagIndex() {
        Map<String, Set<String>> tags = TAG_INDEX;
        if (tags != null) return tags;
        synchronized (DifficultyV5Engine.class) {
            if (TAG_INDEX == null) {
                Map<String, Set<String>> raw = loadTagIndex();
                Map<String, Set<String>> copy = new HashMap<>();
                for (Map.Entry<String, Set<String>> entry : raw.entrySet()) copy.put(entry.getKey(), Collections.unmodifiableSet(new TreeSet<>(entry.getValue())));
                TAG_INDEX = Collections.unmodifiableMap(copy);
            }
            return TAG_INDEX;
        }
    }

    /**
     * Reads one id per line from the bundled resource, trimming each line and skipping blank ones;
     * the sorted set removes duplicates. A missing resource raises FileNotFoundException, which
     * evaluate turns into an UNKNOWN result.
     */
    private static SortedSet<String> loadAllItemIds() throws IOException {
        SortedSet<String> ids = new TreeSet<>();
        try (InputStream raw = DifficultyV5Engine.class.getClassLoader().getResourceAsStream("selneza/item_ids.txt")) {
            if (raw == null) throw new FileNotFoundException("selneza/item_ids.txt");
            for (String line : new String(raw.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) ids.add(trimmed);
            }
        }
        return ids;
    }

    /**
     * Scans the jar this class was loaded from for JSON files under the tag prefix and inverts
     * them into an item-to-tags map. The tag name is the path after the prefix without .json, so
     * flowers.json becomes minecraft:flowers. Only values in the minecraft namespace are kept.
     * When the code source is a directory rather than a file, nothing is read and the map stays
     * empty.
     */
    private static Map<String, Set<String>> loadTagIndex() {
        Map<String, Set<String>> tags = new HashMap<>();
        String prefix = "selneza/vanilla_item_tags/";
        try {
            Path jar = Paths.get(DifficultyV5Engine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(jar)) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    var entries = file.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        if (!name.startsWith(prefix) || !name.endsWith(".json")) continue;
                        String tag = "minecraft:" + name.substring(prefix.length(), name.length() - 5);
                        try (InputStream stream = file.getInputStream(entry)) {
                            for (String value : jsonValues(new String(stream.readAllBytes(), StandardCharsets.UTF_8))) {
                                if (value.startsWith("minecraft:")) tags.computeIfAbsent(value, ignored -> new TreeSet<>()).add(tag);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return tags;
    }

    /**
     * Minimal scanner for the values array. After the first "values" key and its opening bracket,
     * it collects each double-quoted string, taking the character after a backslash literally, and
     * stops at a closing bracket where a new entry would start. Entries starting with # are
     * dropped, so tag references are not expanded: ["a:x", "#a:y"] returns only a:x.
     */
    private static List<String> jsonValues(String json) {
        List<String> values = new ArrayList<>();
        int key = json.indexOf("\"values\"");
        if (key < 0) return values;
        int open = json.indexOf('[', key); if (open < 0) return values;
        int i = open + 1;
        while (i < json.length()) {
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= json.length() || json.charAt(i) == ']') break;
            if (json.charAt(i) == ',') { i++; continue; }
            if (json.charAt(i) != '"') { i++; continue; }
            i++; StringBuilder value = new StringBuilder();
            while (i < json.length() && json.charAt(i) != '"') {
                if (json.charAt(i) == '\\' && i + 1 < json.length()) i++;
                value.append(json.charAt(i++));
            }
            String text = value.toString();
            if (!text.startsWith("#")) values.add(text);
            i++;
        }
        return values;
    }

    /**
     * Removes repeated steps, keeping the first occurrence, and numbers the survivors 0, 1, 2 in
     * order. The dedupe key leaves out quantity, so the same action needed at 1 and at 14 units is
     * listed once, with the first quantity seen.
     */
    private static List<Step> renumber(List<Step> source) {
        List<Step> result = new ArrayList<>();
        int depth = 0;
        Set<String> seen = new HashSet<>();
        for (Step step : source) {
            String key = step.kind() + "|" + step.physicalItem() + "|" + step.conceptualIngredient() + "|" + step.recipeId() + "|" + step.physicalOutput() + "|" + step.detail();
            if (seen.add(key)) result.add(new Step(depth++, step.kind(), step.physicalItem(), step.conceptualIngredient(), step.recipeId(), step.physicalOutput(), step.quantity(), step.detail()));
        }
        return result;
    }

    /**
     * Returns the later stage; on equal levels the first argument is kept.
     */
    private static Phase maxPhase(Phase a, Phase b) { return a.level >= b.level ? a : b; }
    /**
     * Per-run handling cost by station. A null station costs the same as crafting, and furnace or
     * any unlisted name falls to the default 0.10.
     */
    private static double operationCost(String station) {
        if (station == null) return 0.05;
        return switch (station) { case "crafting" -> 0.05; case "stonecutter" -> 0.08; case "blast_furnace", "smoker" -> 0.20; case "farmland" -> 0.35; case "smithing_table", "cartography_table" -> 0.10; default -> 0.10; };
    }
    private static String firstOr(List<String> values, String fallback) { return values == null || values.isEmpty() ? fallback : values.get(0); }
    private static String safe(String value) { return value == null ? "" : value; }
    /**
     * Removes the namespace up to the first colon; an id with no colon is returned unchanged.
     */
    private static String strip(String item) { int colon = item.indexOf(':'); return colon >= 0 ? item.substring(colon + 1) : item; }
    /**
     * Turns a namespaced id into title-cased words, for example minecraft:oak_log into Oak Log.
     */
    private static String human(String item) { return Arrays.stream(strip(item).replace('_', ' ').split(" ")).map(w -> w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1)).collect(Collectors.joining(" ")); }
    private static String humanPhase(Phase phase) { return phase.description; }
    /**
     * INF and anything at or above 1e14 print as unproven; other values get one decimal place in
     * the root locale, so the decimal mark does not depend on the user's settings.
     */
    private static String fmt(double value) { return value >= 1.0e14 ? "unproven" : String.format(Locale.ROOT, "%.1f", value); }

    private static boolean isOverworldLog(String p) { return !p.startsWith("stripped_") && (p.endsWith("_log") || p.endsWith("_wood")) && !p.startsWith("crimson_") && !p.startsWith("warped_"); }
    /**
     * Golden pickaxes share tier 1 with wooden ones and netherite shares tier 4 with diamond. Any
     * other _pickaxe path gets tier 0, which satisfies no pickaxe need.
     */
    private static int pickTier(String p) { if (p.startsWith("wooden_") || p.startsWith("golden_")) return 1; if (p.startsWith("stone_")) return 2; if (p.startsWith("iron_")) return 3; if (p.startsWith("diamond_") || p.startsWith("netherite_")) return 4; return 0; }
    /**
     * These values matter only against the melee threshold of 5.0; an unrecognised material gives
     * 0.0.
     */
    private static double swordAttack(String p) { if (p.startsWith("wooden_") || p.startsWith("golden_")) return 4.0; if (p.startsWith("stone_")) return 5.0; if (p.startsWith("iron_")) return 6.0; if (p.startsWith("diamond_")) return 7.0; if (p.startsWith("netherite_")) return 8.0; return 0.0; }
    private static boolean isFuel(String p) { return p.equals("coal") || p.equals("charcoal") || p.equals("coal_block") || p.equals("blaze_rod") || p.equals("lava_bucket") || p.equals("dried_kelp_block") || p.equals("bamboo") || p.equals("stick") || p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_planks") || p.endsWith("_stem") || p.endsWith("_hyphae"); }
    private static boolean isStation(String p) { return Set.of("crafting_table", "furnace", "blast_furnace", "smoker", "stonecutter", "smithing_table", "cartography_table", "grindstone", "loom", "brewing_stand").contains(p); }
    private static boolean isTechnical(String p) { return p.endsWith("_spawn_egg") || Set.of("air", "cave_air", "void_air", "barrier", "bedrock", "command_block", "chain_command_block", "repeating_command_block", "structure_block", "structure_void", "jigsaw", "light", "debug_stick", "knowledge_book", "player_head", "petrified_oak_slab", "end_portal_frame", "end_portal", "nether_portal", "moving_piston").contains(p); }
    private static void applyFood(ItemProfile p, String item) {
        double[] data = FOOD.get(item);
        if (data != null) { p.hunger = data[0]; p.saturation = data[1]; p.utilities.add("food: " + data[0] + " hunger, " + data[1] + " saturation"); }
    }
    private static void applyArmor(ItemProfile p, String item) {
        // The slot comes from the suffix (helmet 0, chestplate 1, leggings 2, boots 3) and the
        // material from the text before the first underscore. Together they index ARMOR, so
        // iron_chestplate reads slot 1 of the iron row, 6 points. An unknown material leaves the
        // item without an armor slot.
        int slot = item.endsWith("_helmet") ? 0 : item.endsWith("_chestplate") ? 1 : item.endsWith("_leggings") ? 2 : item.endsWith("_boots") ? 3 : -1;
        if (slot < 0) return;
        String material = item.substring(0, item.indexOf('_'));
        if (item.equals("turtle_helmet")) material = "turtle";
        double[] data = ARMOR.get(material);
        if (data != null) { p.armorSlot = slot; p.armorPoints = data[slot]; p.utilities.add("armor slot " + slot + " with " + data[slot] + " armor points"); }
    }
    private static void food(String item, double hunger, double saturation) { FOOD.put(item, new double[] {hunger, saturation}); }

    /**
     * Food values keyed by id path without namespace; index 0 is hunger and index 1 is saturation.
     */
    static final Map<String, double[]> FOOD = new HashMap<>();
    /**
     * Armor points per material, indexed by slot 0 to 3 in the order helmet, chestplate, leggings,
     * boots; the turtle row has points only in the helmet slot.
     */
    static final Map<String, double[]> ARMOR = new HashMap<>();
    static {
        food("apple", 4, 2.4); food("baked_potato", 5, 6.0); food("beetroot", 1, 1.2);
        food("beetroot_soup", 6, 7.2); food("bread", 5, 6.0); food("carrot", 3, 3.6);
        food("cooked_beef", 8, 12.8); food("cooked_chicken", 6, 7.2); food("cooked_cod", 5, 6.0);
        food("cooked_mutton", 6, 9.6); food("cooked_porkchop", 8, 12.8); food("cooked_rabbit", 5, 6.0);
        food("cooked_salmon", 6, 9.6); food("cookie", 2, 0.4); food("dried_kelp", 1, 0.6);
        food("golden_apple", 4, 9.6); food("enchanted_golden_apple", 4, 9.6); food("golden_carrot", 6, 14.4);
        food("melon_slice", 2, 1.2); food("mushroom_stew", 6, 7.2); food("poisonous_potato", 2, 1.2);
        food("potato", 1, 0.6); food("pumpkin_pie", 8, 4.8); food("rabbit_stew", 10, 12.0);
        food("beef", 3, 1.8); food("chicken", 2, 1.2); food("cod", 2, 0.4);
        food("mutton", 2, 1.2); food("porkchop", 3, 1.8); food("rabbit", 3, 1.8);
        food("salmon", 2, 0.4); food("sweet_berries", 2, 0.4); food("glow_berries", 2, 0.4);
        food("honey_bottle", 6, 1.2); food("chorus_fruit", 4, 2.4); food("spider_eye", 2, 3.2);
        food("rotten_flesh", 4, 0.8); food("tropical_fish", 1, 0.2); food("pufferfish", 1, 0.2);
    }
    static {
        ARMOR.put("leather", new double[] {1, 3, 2, 1}); ARMOR.put("golden", new double[] {2, 5, 3, 1});
        ARMOR.put("chainmail", new double[] {2, 5, 4, 1}); ARMOR.put("iron", new double[] {2, 6, 5, 2});
        ARMOR.put("diamond", new double[] {3, 8, 6, 3}); ARMOR.put("netherite", new double[] {3, 8, 6, 3});
        ARMOR.put("turtle", new double[] {2, 0, 0, 0});
    }
}
