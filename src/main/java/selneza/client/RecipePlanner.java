/*
 * Plans how to produce a target item from the recipes in a CodexData. It builds a tree of recipe
 * and substitute choices and ranks alternative plans by a score that depends on the rank mode and
 * the inventory. The constructor indexes recipes by output, collects the catalog and precomputes a
 * static depth hint per item. Each public planning call resets the memo, the expansion counter and
 * the deadline, then runs the recursion: build calls buildRecipeCandidates, which calls
 * ingredientOptions, which calls build again. Every level prunes candidates to a small beam. The
 * best Candidates are frozen into Plan objects, and budgetExhausted and expansions describe only
 * the most recent search.
 */
package selneza.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RecipePlanner {
    /**
     * Chooses which group of terms dominates score; the unresolved, craftable-missing and cycle
     * terms weigh the same in every mode.
     */
    public enum RankMode {
        BALANCED,
        INVENTORY,
        FEW_FARMS,
        FEW_CRAFTS
    }

    /**
     * Immutable node of a plan tree. A null recipe marks a leaf or an unresolved node, and
     * unresolved nodes carry a null itemId and only a conceptualId.
     */
    public static final class PlanNode {
        private final String itemId;
        private final String conceptualId;
        private final int quantity;
        private final CodexData.RecipeDef recipe;
        private final int executions;
        private final List<PlanNode> children;
        private final boolean unknown;
        private final int alternativeCount;

        private PlanNode(
            String itemId,
            String conceptualId,
            int quantity,
            CodexData.RecipeDef recipe,
            int executions,
            List<PlanNode> children,
            boolean unknown,
            int alternativeCount
        ) {
            this.itemId = itemId;
            this.conceptualId = conceptualId;
            // Quantity and alternativeCount are floored at 1 and executions at 0, so callers can
            // pass raw values.
            this.quantity = Math.max(1, quantity);
            this.recipe = recipe;
            this.executions = Math.max(0, executions);
            // Stored as an immutable copy, so later edits to a Partial's children list do not
            // reach a finished node.
            this.children = List.copyOf(children);
            this.unknown = unknown;
            this.alternativeCount = Math.max(1, alternativeCount);
        }

        public String itemId() {
            return itemId;
        }

        public String conceptualId() {
            return conceptualId;
        }

        public int quantity() {
            return quantity;
        }

        public CodexData.RecipeDef recipe() {
            return recipe;
        }

        public int executions() {
            return executions;
        }

        public List<PlanNode> children() {
            return children;
        }

        public boolean unknown() {
            return unknown;
        }

        public int alternativeCount() {
            return alternativeCount;
        }

        public boolean crafted() {
            return recipe != null;
        }

        /**
         * Keeps this node's own alternativeCount while relabelling it with the original ingredient
         * it stands in for.
         */
        private PlanNode withConceptual(String newConceptual, int newQuantity) {
            return withContext(newConceptual, newQuantity, alternativeCount);
        }

        public PlanNode withContext(String newConceptual, int newQuantity, int alternatives) {
            // The alternative count can only grow here; for example, existing 3 with argument 1
            // stays 3.
            return new PlanNode(itemId, newConceptual, newQuantity, recipe, executions, children, unknown, Math.max(alternativeCount, alternatives));
        }
    }

    /**
     * One row of a plan's shopping list: either a concrete item with inventory on hand, or an
     * unresolved conceptual need.
     */
    public record Requirement(String itemId, String conceptualId, int need, int have, boolean unknown, boolean craftableLeaf) {
        public int missing() {
            // Unresolved rows ignore have and count the whole need; otherwise need 5 with have 3
            // gives 2, and have 8 gives 0.
            return unknown ? need : Math.max(0, need - have);
        }
    }

    /**
     * Snapshot of one ranked Candidate, with requirement rows computed against the inventory
     * passed at construction.
     */
    public static final class Plan {
        private final PlanNode root;
        private final Map<String, Integer> baseNeeds;
        private final Map<String, Integer> unknownNeeds;
        private final Set<String> craftableLeaves;
        private final int craftOperations;
        private final int depth;
        private final String signature;
        private final double score;
        private final List<Requirement> requirements;

        private Plan(Candidate candidate, Map<String, Integer> inventory, double score) {
            this.root = candidate.root;
            this.baseNeeds = Collections.unmodifiableMap(new LinkedHashMap<>(candidate.baseNeeds));
            this.unknownNeeds = Collections.unmodifiableMap(new LinkedHashMap<>(candidate.unknownNeeds));
            this.craftableLeaves = Collections.unmodifiableSet(new LinkedHashSet<>(candidate.craftableLeaves));
            this.craftOperations = candidate.craftOperations;
            this.depth = candidate.depth;
            this.signature = candidate.signature;
            this.score = score;
            List<Requirement> rows = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : candidate.baseNeeds.entrySet()) {
                // Negative inventory counts are read as zero, so missing never exceeds need.
                int have = Math.max(0, inventory.getOrDefault(entry.getKey(), 0));
                rows.add(new Requirement(entry.getKey(), null, entry.getValue(), have, false, candidate.craftableLeaves.contains(entry.getKey())));
            }
            for (Map.Entry<String, Integer> entry : candidate.unknownNeeds.entrySet()) {
                // Unresolved needs become rows keyed only by conceptual id, with have fixed at 0.
                rows.add(new Requirement(null, entry.getKey(), entry.getValue(), 0, true, false));
            }
            // Concrete rows come first, then larger shortfalls, then alphabetical by item id or,
            // for unresolved rows, conceptual id.
            rows.sort(Comparator
                .<Requirement>comparingInt(row -> row.unknown() ? 1 : 0)
                .thenComparing(Comparator.comparingInt(Requirement::missing).reversed())
                .thenComparing(row -> row.itemId() == null ? row.conceptualId() : row.itemId()));
            this.requirements = List.copyOf(rows);
        }

        public PlanNode root() {
            return root;
        }

        public Map<String, Integer> baseNeeds() {
            return baseNeeds;
        }

        public Map<String, Integer> unknownNeeds() {
            return unknownNeeds;
        }

        public Set<String> craftableLeaves() {
            return craftableLeaves;
        }

        public int craftOperations() {
            return craftOperations;
        }

        public int depth() {
            return depth;
        }

        public String signature() {
            return signature;
        }

        public double score() {
            return score;
        }

        public List<Requirement> requirements() {
            return requirements;
        }

        /**
         * A plan counts as complete when every ingredient resolved to a concrete item, whatever
         * the inventory holds.
         */
        public boolean complete() {
            return unknownNeeds.isEmpty();
        }

        /**
         * Counts rows still short, including every unresolved row, since those report their full
         * need as missing.
         */
        public int missingItemTypes() {
            int count = 0;
            for (Requirement row : requirements) {
                if (row.missing() > 0) {
                    count++;
                }
            }
            return count;
        }

        public int missingItemCount() {
            int count = 0;
            for (Requirement row : requirements) {
                count += row.missing();
            }
            return count;
        }
    }

    /**
     * Maximum recursion depth; past it a craftable item short in inventory becomes an unresolved
     * frontier node.
     */
    private static final int MAX_DEPTH = 12;
    /**
     * Distinct candidates kept per item in build and in the memo.
     */
    private static final int MAX_INTERMEDIATE_CANDIDATES = 6;
    /**
     * Substitutes tried per ingredient group, and options kept per group before combining.
     */
    private static final int MAX_GROUP_OPTIONS = 3;
    /**
     * Width of the beam of partial ingredient combinations kept per recipe.
     */
    private static final int MAX_BEAM = 12;
    /**
     * Cap on every quantity and every summed count, which keeps products like count times
     * executions within int range.
     */
    private static final int MAX_QUANTITY = 4_096;
    /**
     * Build calls allowed per search, counted together with the time limit of MAX_SEARCH_NANOS
     * (180 ms).
     */
    private static final int MAX_EXPANSIONS = 8_000;
    private static final long MAX_SEARCH_NANOS = 180_000_000L;

    private final CodexData data;
    private final Set<String> discovered;
    private final Map<String, Integer> inventory;
    private final RankMode rankMode;
    /**
     * Recipe lists per output, each sorted by recipe id so iteration order and tie-breaking are
     * repeatable.
     */
    private final Map<String, List<CodexData.RecipeDef>> recipesByOutput = new HashMap<>();
    /**
     * Results of build keyed by item, quantity and remaining depth; cleared at the start of each
     * public search.
     */
    private final Map<MemoKey, List<Candidate>> memo = new HashMap<>();
    /**
     * Estimated recipe depth per item: 0 for items without recipes, otherwise one more than the
     * deepest ingredient group's shallowest substitute. Absent entries are read as 99, meaning not
     * resolvable.
     */
    private final Map<String, Integer> staticDepthHint = new HashMap<>();
    private final List<String> catalogItems;
    /**
     * Per-search budget state, set by each public planning method before the first call to build.
     */
    private long deadlineNanos;
    private int expansions;
    private boolean budgetExhausted;

    public RecipePlanner(CodexData data, Collection<String> discovered, Map<String, Integer> inventory, RankMode rankMode) {
        this.data = data;
        // Set.copyOf and Map.copyOf reject null elements, keys and values, so callers must pass
        // collections without nulls.
        this.discovered = Set.copyOf(discovered);
        this.inventory = Map.copyOf(inventory);
        this.rankMode = rankMode == null ? RankMode.BALANCED : rankMode;

        LinkedHashSet<String> items = new LinkedHashSet<>();
        // The catalog gathers act-as keys, recipe outputs and every original and substitute
        // ingredient, deduplicated in insertion order.
        items.addAll(data.actsAs().keySet());
        for (CodexData.RecipeDef recipe : data.recipes().values()) {
            recipesByOutput.computeIfAbsent(recipe.outputId(), ignored -> new ArrayList<>()).add(recipe);
            items.add(recipe.outputId());
            for (CodexData.IngredientGroup group : recipe.groups()) {
                items.addAll(group.originals());
                items.addAll(group.substitutes());
            }
        }
        for (List<CodexData.RecipeDef> recipes : recipesByOutput.values()) {
            recipes.sort(Comparator.comparing(CodexData.RecipeDef::id));
        }
        List<String> sorted = new ArrayList<>(items);
        // Blank ids and air are dropped; air also serves as the placeholder root id in
        // Partial.asCandidate.
        sorted.removeIf(item -> item == null || item.isBlank() || "minecraft:air".equals(item));
        // Ordered by display name, with raw id breaking ties between items that humanize the same.
        sorted.sort(Comparator.comparing(GraphModel::humanizeItem).thenComparing(String::compareTo));
        catalogItems = List.copyOf(sorted);
        // Must run after catalogItems is assigned, because the hints are seeded from the catalog.
        computeStaticDepthHints();
    }

    /**
     * Copy constructor for recontextualize. It reuses the recipe index, depth hints and catalog
     * without rescanning recipes and starts with an empty memo.
     */
    private RecipePlanner(
        CodexData data,
        Collection<String> discovered,
        Map<String, Integer> inventory,
        RankMode rankMode,
        Map<String, List<CodexData.RecipeDef>> sharedRecipes,
        Map<String, Integer> sharedDepthHints,
        List<String> sharedCatalogItems
    ) {
        this.data = data;
        this.discovered = Set.copyOf(discovered);
        this.inventory = Map.copyOf(inventory);
        this.rankMode = rankMode == null ? RankMode.BALANCED : rankMode;
        // The map is copied, but the per-output recipe lists are the same objects as in the source
        // planner.
        this.recipesByOutput.putAll(sharedRecipes);
        this.staticDepthHint.putAll(sharedDepthHints);
        this.catalogItems = sharedCatalogItems;
    }

    /**
     * Depth hints depend only on recipes, so they stay valid when only discovered items, inventory
     * or rank mode change.
     */
    public RecipePlanner recontextualize(Collection<String> discovered, Map<String, Integer> inventory, RankMode rankMode) {
        return new RecipePlanner(data, discovered, inventory, rankMode, recipesByOutput, staticDepthHint, catalogItems);
    }

    public List<String> catalogItems() {
        return catalogItems;
    }

    public boolean isCraftable(String itemId) {
        return recipesByOutput.containsKey(itemId);
    }

    public boolean participatesInSwap(String itemId) {
        return data.isMappedIngredient(itemId);
    }

    public List<CodexData.RecipeDef> recipesForOutput(String itemId) {
        // Returns an immutable copy, empty when no recipe outputs the item.
        return List.copyOf(recipesByOutput.getOrDefault(itemId, List.of()));
    }

    /**
     * A blank or null target yields an empty list before any search state is touched.
     */
    public List<Plan> plan(String targetId, int quantity, int maxPlans) {
        if (targetId == null || targetId.isBlank()) {
            return List.of();
        }
        quantity = clampQuantity(quantity);
        memo.clear();
        expansions = 0;
        budgetExhausted = false;
        deadlineNanos = System.nanoTime() + MAX_SEARCH_NANOS;

        // Starts with an empty path at depth 0. At depth 0 build never turns the target into an
        // inventory leaf, so a craftable target is always expanded through its recipes.
        List<Candidate> candidates = new ArrayList<>(build(targetId, quantity, 0, new LinkedHashSet<>()));
        candidates.sort(candidateComparator());

        Map<String, Plan> unique = new LinkedHashMap<>();
        // The number of returned plans is kept between 1 and 8; for example, maxPlans 0 gives 1
        // and 20 gives 8.
        int limit = Math.max(1, Math.min(8, maxPlans));
        for (Candidate candidate : candidates) {
            // Candidates sharing a signature describe the same tree, so only the best-ranked one
            // becomes a Plan.
            if (unique.containsKey(candidate.signature)) {
                continue;
            }
            unique.put(candidate.signature, new Plan(candidate, inventory, score(candidate)));
            if (unique.size() >= limit) {
                break;
            }
        }
        return List.copyOf(unique.values());
    }

    /**
     * Returns the best plan for each recipe of the item, ordered by score and then recipe id.
     */
    public List<Plan> planAllRecipes(String itemId, int quantity) {
        if (itemId == null || itemId.isBlank()) {
            return List.of();
        }
        quantity = clampQuantity(quantity);
        List<CodexData.RecipeDef> defs = recipesByOutput.getOrDefault(itemId, List.of());
        if (defs.isEmpty()) {
            // An item with no recipes is planned as a plain leaf through plan with a single
            // result.
            return plan(itemId, quantity, 1);
        }
        memo.clear();
        expansions = 0;
        budgetExhausted = false;
        // Longer deadline, since every recipe of the item is planned within one search.
        deadlineNanos = System.nanoTime() + Math.max(MAX_SEARCH_NANOS, 300_000_000L);
        LinkedHashSet<String> path = new LinkedHashSet<>();
        // The item is put on the path first, so ingredients that lead back to it become cycle
        // leaves instead of recursing.
        path.add(itemId);
        List<Plan> plans = new ArrayList<>();
        for (CodexData.RecipeDef def : defs) {
            List<Candidate> candidates = new ArrayList<>(buildRecipeCandidates(itemId, quantity, 0, path, def));
            if (candidates.isEmpty()) {
                continue;
            }
            candidates.sort(candidateComparator());
            Candidate best = candidates.get(0);
            plans.add(new Plan(best, inventory, score(best)));
        }
        plans.sort(Comparator.comparingDouble(Plan::score).thenComparing(plan -> plan.root().recipe() == null ? "" : plan.root().recipe().id()));
        return List.copyOf(plans);
    }

    /**
     * Returns null when either id is null or no recipe with recipeId outputs itemId.
     */
    public Plan planSpecificRecipe(String itemId, int quantity, String recipeId) {
        if (itemId == null || recipeId == null) {
            return null;
        }
        quantity = clampQuantity(quantity);
        CodexData.RecipeDef selected = null;
        for (CodexData.RecipeDef def : recipesByOutput.getOrDefault(itemId, List.of())) {
            if (def.id().equals(recipeId)) {
                selected = def;
                break;
            }
        }
        if (selected == null) {
            return null;
        }
        memo.clear();
        expansions = 0;
        budgetExhausted = false;
        deadlineNanos = System.nanoTime() + MAX_SEARCH_NANOS;
        LinkedHashSet<String> path = new LinkedHashSet<>();
        path.add(itemId);
        List<Candidate> candidates = new ArrayList<>(buildRecipeCandidates(itemId, quantity, 0, path, selected));
        if (candidates.isEmpty()) {
            return null;
        }
        candidates.sort(candidateComparator());
        Candidate best = candidates.get(0);
        return new Plan(best, inventory, score(best));
    }

    public boolean budgetExhausted() {
        return budgetExhausted;
    }

    public int expansions() {
        return expansions;
    }

    /**
     * Core recursion returning up to MAX_INTERMEDIATE_CANDIDATES ranked ways to obtain quantity of
     * itemId. The order of checks is budget, cycle, depth, then memo, so every call, cache hits
     * included, counts against the budget.
     */
    private List<Candidate> build(String itemId, int quantity, int depth, LinkedHashSet<String> path) {
        quantity = clampQuantity(quantity);
        boolean craftable = recipesByOutput.containsKey(itemId);
        if (++expansions > MAX_EXPANSIONS || System.nanoTime() > deadlineNanos) {
            budgetExhausted = true;
            // On exhaustion a craftable item the inventory cannot cover becomes an unresolved
            // need; anything else, such as 4 needed with 4 held, becomes a plain leaf.
            return List.of(craftable && inventory.getOrDefault(itemId, 0) < quantity
                ? frontierCandidate(itemId, quantity, ":budget")
                : leafCandidate(itemId, quantity, craftable, false));
        }
        // The item is already being expanded higher up, so it is cut into a leaf with a cycle
        // penalty and a ":cycle" signature.
        if (path.contains(itemId)) {
            return List.of(leafCandidate(itemId, quantity, craftable, true));
        }
        if (depth >= MAX_DEPTH) {
            return List.of(craftable && inventory.getOrDefault(itemId, 0) < quantity
                ? frontierCandidate(itemId, quantity, ":depth")
                : leafCandidate(itemId, quantity, craftable, false));
        }

        // Remaining depth is part of the key, because the same item reached with less depth left
        // can be cut off differently.
        MemoKey key = new MemoKey(itemId, quantity, MAX_DEPTH - depth);
        List<Candidate> cached = memo.get(key);
        if (cached != null) {
            // Cached candidates that use any item on the current path could reintroduce an
            // ancestor, so they are dropped; if none remain, the item is recomputed.
            List<Candidate> compatible = new ArrayList<>();
            for (Candidate candidate : cached) {
                boolean overlaps = false;
                for (String active : path) {
                    if (candidate.items.contains(active)) {
                        overlaps = true;
                        break;
                    }
                }
                if (!overlaps) {
                    compatible.add(candidate);
                }
            }
            if (!compatible.isEmpty()) {
                return compatible;
            }
        }

        // The path set is shared down the whole recursion; adding here and removing below keeps
        // sibling branches from seeing this item.
        path.add(itemId);
        List<Candidate> candidates = new ArrayList<>();
        List<CodexData.RecipeDef> recipes = recipesByOutput.getOrDefault(itemId, List.of());
        // A leaf is offered when the item has no recipe, or below the top level when the inventory
        // covers it; for example, needing 3 while holding 5 adds a leaf next to the recipe
        // options.
        if (recipes.isEmpty() || (depth > 0 && inventory.getOrDefault(itemId, 0) >= quantity)) {
            candidates.add(leafCandidate(itemId, quantity, !recipes.isEmpty(), false));
        }
        for (CodexData.RecipeDef recipe : recipes) {
            candidates.addAll(buildRecipeCandidates(itemId, quantity, depth, path, recipe));
        }
        // Only reached when the item has recipes but none produced a candidate; it is then
        // reported as unresolved.
        if (candidates.isEmpty()) {
            candidates.add(frontierCandidate(itemId, quantity, ":unresolved"));
        }
        path.remove(itemId);
        candidates.sort(candidateComparator());
        Map<String, Candidate> unique = new LinkedHashMap<>();
        for (Candidate candidate : candidates) {
            // Keeps the first, best-ranked candidate for each signature and stops after
            // MAX_INTERMEDIATE_CANDIDATES distinct ones.
            unique.putIfAbsent(candidate.signature, candidate);
            if (unique.size() >= MAX_INTERMEDIATE_CANDIDATES) {
                break;
            }
        }
        List<Candidate> result = List.copyOf(unique.values());
        memo.put(key, result);
        return result;
    }

    /**
     * Expands one recipe by folding its ingredient groups into a beam of Partials. Each group's
     * options are crossed with every partial so far, then cut back to MAX_BEAM.
     */
    private List<Candidate> buildRecipeCandidates(String itemId, int quantity, int depth, LinkedHashSet<String> path, CodexData.RecipeDef recipe) {
        // Executions round up; for example, 10 wanted from a recipe yielding 4 gives 3 executions.
        int executions = ceilDiv(quantity, recipe.outputCount());
        List<Partial> current = new ArrayList<>();
        current.add(Partial.empty());
        for (CodexData.IngredientGroup group : recipe.groups()) {
            // Each group needs its count per execution times executions, clamped; a count of 2
            // over 3 executions needs 6.
            int required = clampQuantity(group.count() * executions);
            // Ingredients are built one level deeper and share the caller's path, which already
            // contains itemId.
            List<Candidate> options = ingredientOptions(group, required, depth + 1, path, recipe.transformed());
            if (options.isEmpty()) {
                // A group with no option makes the whole recipe unusable, so no candidates are
                // returned for it.
                return List.of();
            }
            options.sort(candidateComparator());
            // ingredientOptions can return several candidates per substitute, so the list is cut
            // again after ranking.
            if (options.size() > MAX_GROUP_OPTIONS) {
                options = new ArrayList<>(options.subList(0, MAX_GROUP_OPTIONS));
            }
            List<Partial> next = new ArrayList<>();
            for (Partial partial : current) {
                for (Candidate option : options) {
                    next.add(partial.plus(option));
                }
            }
            next.sort(partialComparator());
            if (next.size() > MAX_BEAM) {
                next = new ArrayList<>(next.subList(0, MAX_BEAM));
            }
            current = next;
        }

        List<Candidate> result = new ArrayList<>();
        for (Partial partial : current) {
            // The node records the full requested quantity, while any overproduction from rounding
            // up executions is not tracked.
            PlanNode node = new PlanNode(itemId, null, quantity, recipe, executions, partial.children, false, 1);
            LinkedHashSet<String> items = new LinkedHashSet<>(partial.items);
            items.add(itemId);
            String signature = recipe.id() + "{" + partial.signature + "}";
            result.add(new Candidate(
                node,
                partial.baseNeeds,
                partial.unknownNeeds,
                partial.craftableLeaves,
                partial.craftOperations + executions,
                partial.depth + 1,
                signature,
                items,
                partial.cyclePenalty));
        }
        return result;
    }

    /**
     * Builds every selected substitute and relabels each result with the original ingredient at
     * the same index. If nothing is selectable, it returns one unresolved node instead.
     */
    private ArrayList<Candidate> ingredientOptions(
        CodexData.IngredientGroup group,
        int quantity,
        int depth,
        LinkedHashSet<String> path,
        boolean transformed
    ) {
        ArrayList<Candidate> options = new ArrayList<>();
        for (int index : selectedIngredientIndexes(group, quantity, transformed)) {
            String substitute = group.substitutes().get(index);
            String original = group.originals().get(index);
            for (Candidate producer : build(substitute, quantity, depth, path)) {
                // The relabelling extends the signature, so the same producer serving different
                // originals stays distinct.
                options.add(producer.withConceptual(original, quantity));
            }
        }
        if (!options.isEmpty()) {
            return options;
        }
        // The unresolved node is named after the group's first original, and its alternativeCount
        // records how many originals the group lists.
        String unknown = group.originals().isEmpty() ? "minecraft:unknown" : group.originals().get(0);
        Map<String, Integer> unknowns = new LinkedHashMap<>();
        unknowns.put(unknown, quantity);
        PlanNode node = new PlanNode(null, unknown, quantity, null, 0, List.of(), true, Math.max(1, group.originals().size()));
        options.add(new Candidate(node, new LinkedHashMap<>(), unknowns, new LinkedHashSet<>(), 0, 0, "?" + unknown + "x" + quantity, new LinkedHashSet<>(), 0));
        return options;
    }

    /**
     * Picks up to MAX_GROUP_OPTIONS substitute indexes, preferring smaller inventory shortfall,
     * then smaller depth hint, fewer recipes, and id.
     */
    private List<Integer> selectedIngredientIndexes(CodexData.IngredientGroup group, int quantity, boolean transformed) {
        // Originals and substitutes are paired by position, so only indexes present in both lists
        // are considered.
        int row = Math.min(group.originals().size(), group.substitutes().size());
        ArrayList<Integer> allowed = new ArrayList<>();
        for (int index = 0; index < row; index++) {
            // For transformed recipes a substitute is only usable once it is in the discovered
            // set.
            if (!transformed || discovered.contains(group.substitutes().get(index))) {
                allowed.add(index);
            }
        }
        allowed.sort(Comparator
            .comparingInt((Integer index) -> inventoryShortage(group.substitutes().get(index), quantity))
            .thenComparingInt(index -> staticDepthHint.getOrDefault(group.substitutes().get(index), 99))
            .thenComparingInt(index -> recipesByOutput.getOrDefault(group.substitutes().get(index), List.of()).size())
            .thenComparing(index -> group.substitutes().get(index)));
        if (allowed.size() <= MAX_GROUP_OPTIONS) {
            return allowed;
        }
        // The last of the three slots is given to the first unselected index whose depth hint
        // differs from the best one. For depths [0,1,1,2] the slots [0,1,1] become [0,1,2].
        ArrayList<Integer> selected = new ArrayList<>(allowed.subList(0, MAX_GROUP_OPTIONS));
        int firstDepth = staticDepthHint.getOrDefault(group.substitutes().get(selected.get(0)), 99);
        for (int index : allowed) {
            if (staticDepthHint.getOrDefault(group.substitutes().get(index), 99) != firstDepth && !selected.contains(index)) {
                selected.set(selected.size() - 1, index);
                break;
            }
        }
        return selected;
    }

    /**
     * Units still lacking after inventory, never negative; for example, need 6 and hold 4 gives 2.
     */
    private int inventoryShortage(String itemId, int quantity) {
        return Math.max(0, quantity - inventory.getOrDefault(itemId, 0));
    }

    /**
     * Relaxes depth hints for up to MAX_DEPTH rounds until a round changes nothing. For example,
     * log 0, planks 1 and sticks 2 settle over rounds. Hints updated earlier in a round are read
     * later in the same round, so some chains settle in fewer rounds.
     */
    private void computeStaticDepthHints() {
        for (String item : catalogItems) {
            if (!recipesByOutput.containsKey(item)) {
                staticDepthHint.put(item, 0);
            }
        }
        for (int round = 0; round < MAX_DEPTH; round++) {
            boolean changed = false;
            for (Map.Entry<String, List<CodexData.RecipeDef>> entry : recipesByOutput.entrySet()) {
                int best = staticDepthHint.getOrDefault(entry.getKey(), 99);
                for (CodexData.RecipeDef recipe : entry.getValue()) {
                    int worst = 0;
                    boolean resolvable = true;
                    for (CodexData.IngredientGroup group : recipe.groups()) {
                        int groupBest = 99;
                        int row = Math.min(group.originals().size(), group.substitutes().size());
                        for (int index = 0; index < row; index++) {
                            String substitute = group.substitutes().get(index);
                            groupBest = Math.min(groupBest, staticDepthHint.getOrDefault(substitute, 99));
                        }
                        // A group whose substitutes all lack a hint leaves the recipe unresolvable
                        // for this round.
                        if (groupBest >= 99) {
                            resolvable = false;
                            break;
                        }
                        worst = Math.max(worst, groupBest);
                    }
                    if (resolvable) {
                        // Capped at 98 so a resolved item stays below the 99 used for unknown.
                        best = Math.min(best, Math.min(98, worst + 1));
                    }
                }
                if (best < staticDepthHint.getOrDefault(entry.getKey(), 99)) {
                    staticDepthHint.put(entry.getKey(), best);
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
    }

    private Candidate frontierCandidate(String itemId, int quantity, String reason) {
        Map<String, Integer> unknowns = new LinkedHashMap<>();
        unknowns.put(itemId, quantity);
        PlanNode node = new PlanNode(null, itemId, quantity, null, 0, List.of(), true, 1);
        return new Candidate(node, new LinkedHashMap<>(), unknowns, new LinkedHashSet<>(), 0, 0, "?" + itemId + "x" + quantity + reason, new LinkedHashSet<>(), reason.contains("cycle") ? 1 : 0);
    }

    /**
     * Concrete leaf to gather or take from inventory; marking it craftable makes a shortfall weigh
     * far more in score.
     */
    private Candidate leafCandidate(String itemId, int quantity, boolean craftable, boolean cycle) {
        Map<String, Integer> base = new LinkedHashMap<>();
        base.put(itemId, quantity);
        LinkedHashSet<String> craftableLeaf = new LinkedHashSet<>();
        if (craftable) {
            craftableLeaf.add(itemId);
        }
        LinkedHashSet<String> items = new LinkedHashSet<>();
        items.add(itemId);
        return new Candidate(new PlanNode(itemId, null, quantity, null, 0, List.of(), false, 1), base, new LinkedHashMap<>(), craftableLeaf, 0, 0, "leaf:" + itemId + "x" + quantity + (cycle ? ":cycle" : ""), items, cycle ? 1 : 0);
    }

    /**
     * Lower score wins, then shallower trees, then fewer crafts, with the signature as a final
     * tie-break so ordering is repeatable.
     */
    private Comparator<Candidate> candidateComparator() {
        return Comparator
            .comparingDouble(this::score)
            .thenComparingInt(candidate -> candidate.depth)
            .thenComparingInt(candidate -> candidate.craftOperations)
            .thenComparing(candidate -> candidate.signature);
    }

    private Comparator<Partial> partialComparator() {
        // Partials are scored by wrapping them as a Candidate, so the beam uses the same weights
        // as finished candidates.
        return Comparator
            .comparingDouble((Partial partial) -> score(partial.asCandidate()))
            .thenComparingInt(partial -> partial.depth)
            .thenComparing(partial -> partial.signature);
    }

    /**
     * Lower is better. Unresolved rows and units dominate, then cycles and missing craftable
     * leaves, then the rank mode's own terms.
     */
    private double score(Candidate candidate) {
        int unknownRows = candidate.unknownNeeds.size();
        int unknownItems = sum(candidate.unknownNeeds.values());
        int missingRows = 0;
        int missingItems = 0;
        int craftMissingRows = 0;
        int craftMissingItems = 0;
        for (Map.Entry<String, Integer> entry : candidate.baseNeeds.entrySet()) {
            int have = inventory.getOrDefault(entry.getKey(), 0);
            // Missing counts use raw inventory here, unlike Plan, which floors negative counts at
            // zero.
            int missing = Math.max(0, entry.getValue() - have);
            if (missing <= 0) {
                continue;
            }
            missingRows++;
            missingItems += missing;
            if (candidate.craftableLeaves.contains(entry.getKey())) {
                craftMissingRows++;
                craftMissingItems += missing;
            }
        }

        // Unresolved needs, missing craftable leaves and cycles are weighted far above the rank mode terms.
        double score = unknownRows * 1e12 + unknownItems * 1e10 + craftMissingRows * 5e7 + craftMissingItems * 1e6 + candidate.cyclePenalty * 1e8;
        score += switch (rankMode) {
            // Example: one missing row of 3 units, 2 crafts and depth 2 gives 3e6 + 60000 + 16000
            // + 200 = 3076200.
            case BALANCED -> missingRows * 3e6 + missingItems * 20_000.0 + candidate.craftOperations * 8_000.0 + candidate.depth * 100.0;
            case INVENTORY -> missingItems * 1e6 + missingRows * 100_000.0 + candidate.craftOperations * 500.0 + candidate.depth * 10.0;
            case FEW_FARMS -> missingRows * 1e7 + missingItems * 10_000.0 + candidate.craftOperations * 100.0 + candidate.depth;
            case FEW_CRAFTS -> candidate.craftOperations * 1e7 + missingRows * 100_000.0 + missingItems * 100.0 + candidate.depth;
        };
        return score;
    }

    /**
     * Saturating sum kept between 0 and MAX_QUANTITY; for example, 3000 and 2000 give 4096.
     */
    private static int sum(Collection<Integer> values) {
        int total = 0;
        for (int value : values) {
            total = safeAdd(total, value);
        }
        return total;
    }

    private static int ceilDiv(int a, int b) {
        // The divisor is treated as at least 1 and the result is at least 1; for example, 10 by 4
        // gives 3, and 0 by 4 gives 1.
        return Math.max(1, (a + Math.max(1, b) - 1) / Math.max(1, b));
    }

    private static int clampQuantity(int quantity) {
        // For example, 0 becomes 1 and 10000 becomes 4096.
        return Math.max(1, Math.min(MAX_QUANTITY, quantity));
    }

    private static int safeAdd(int a, int b) {
        // Adds in long so int overflow cannot occur, then clamps to the range 0 through
        // MAX_QUANTITY.
        return (int) Math.max(0L, Math.min(MAX_QUANTITY, (long) a + b));
    }

    /**
     * Accumulates counts into target with saturating addition, so one key never exceeds
     * MAX_QUANTITY.
     */
    private static void mergeCounts(Map<String, Integer> target, Map<String, Integer> source) {
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            target.merge(entry.getKey(), entry.getValue(), RecipePlanner::safeAdd);
        }
    }

    private record MemoKey(String itemId, int quantity, int depthRemaining) {
    }

    /**
     * One ranked way to obtain an item, with the tree and its totals: needs, crafts, depth,
     * signature and cycle penalty.
     */
    private static final class Candidate {
        final PlanNode root;
        final LinkedHashMap<String, Integer> baseNeeds;
        final LinkedHashMap<String, Integer> unknownNeeds;
        final LinkedHashSet<String> craftableLeaves;
        final int craftOperations;
        final int depth;
        final String signature;
        /**
         * Every item id in the subtree, used by build to reject cached candidates that would
         * revisit an item on the path.
         */
        final LinkedHashSet<String> items;
        final int cyclePenalty;

        Candidate(
            PlanNode root,
            Map<String, Integer> baseNeeds,
            Map<String, Integer> unknownNeeds,
            Set<String> craftableLeaves,
            int craftOperations,
            int depth,
            String signature,
            Set<String> items,
            int cyclePenalty
        ) {
            this.root = root;
            // Collections are copied, so candidates share no mutable maps or sets with the
            // Partials that produced them.
            this.baseNeeds = new LinkedHashMap<>(baseNeeds);
            this.unknownNeeds = new LinkedHashMap<>(unknownNeeds);
            this.craftableLeaves = new LinkedHashSet<>(craftableLeaves);
            this.craftOperations = craftOperations;
            this.depth = depth;
            this.signature = signature;
            this.items = new LinkedHashSet<>(items);
            this.cyclePenalty = cyclePenalty;
        }

        Candidate withConceptual(String conceptual, int quantity) {
            return new Candidate(
                root.withConceptual(conceptual, quantity),
                baseNeeds,
                unknownNeeds,
                craftableLeaves,
                craftOperations,
                depth,
                signature + "->" + conceptual,
                items,
                cyclePenalty);
        }
    }

    /**
     * Running combination of options for the ingredient groups processed so far within one recipe.
     */
    private static final class Partial {
        final ArrayList<PlanNode> children;
        final LinkedHashMap<String, Integer> baseNeeds;
        final LinkedHashMap<String, Integer> unknownNeeds;
        final LinkedHashSet<String> craftableLeaves;
        final LinkedHashSet<String> items;
        final int craftOperations;
        final int depth;
        final String signature;
        final int cyclePenalty;

        private Partial(
            ArrayList<PlanNode> children,
            LinkedHashMap<String, Integer> baseNeeds,
            LinkedHashMap<String, Integer> unknownNeeds,
            LinkedHashSet<String> craftableLeaves,
            LinkedHashSet<String> items,
            int craftOperations,
            int depth,
            String signature,
            int cyclePenalty
        ) {
            // Stored without copying; plus always passes freshly copied collections, so each
            // Partial owns its own.
            this.children = children;
            this.baseNeeds = baseNeeds;
            this.unknownNeeds = unknownNeeds;
            this.craftableLeaves = craftableLeaves;
            this.items = items;
            this.craftOperations = craftOperations;
            this.depth = depth;
            this.signature = signature;
            this.cyclePenalty = cyclePenalty;
        }

        static Partial empty() {
            return new Partial(new ArrayList<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashSet<>(), new LinkedHashSet<>(), 0, 0, "", 0);
        }

        /**
         * Returns a new Partial with the option appended. Needs merge with saturation, depth takes
         * the maximum and signatures join with "+".
         */
        Partial plus(Candidate option) {
            ArrayList<PlanNode> newChildren = new ArrayList<>(children);
            newChildren.add(option.root);
            LinkedHashMap<String, Integer> newBase = new LinkedHashMap<>(baseNeeds);
            mergeCounts(newBase, option.baseNeeds);
            LinkedHashMap<String, Integer> newUnknown = new LinkedHashMap<>(unknownNeeds);
            mergeCounts(newUnknown, option.unknownNeeds);
            LinkedHashSet<String> newCraftable = new LinkedHashSet<>(craftableLeaves);
            newCraftable.addAll(option.craftableLeaves);
            LinkedHashSet<String> newItems = new LinkedHashSet<>(items);
            newItems.addAll(option.items);
            return new Partial(
                newChildren,
                newBase,
                newUnknown,
                newCraftable,
                newItems,
                craftOperations + option.craftOperations,
                Math.max(depth, option.depth),
                signature.isEmpty() ? option.signature : signature + "+" + option.signature,
                cyclePenalty + option.cyclePenalty);
        }

        Candidate asCandidate() {
            // The placeholder air root only lets score run on the partial; score reads the totals,
            // not the root.
            return new Candidate(new PlanNode("minecraft:air", null, 1, null, 0, children, false, 1), baseNeeds, unknownNeeds, craftableLeaves, craftOperations, depth, signature, items, cyclePenalty);
        }
    }
}
