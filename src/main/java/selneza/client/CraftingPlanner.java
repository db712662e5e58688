/*
 * Plans how to obtain one target item by crafting, by using what is already held, or by farming
 * the rest. Solver builds a short ranked list of strategies for each item, memoized by item id. A
 * leaf strategy takes or farms the item; a recipe strategy crafts it with one chosen substitute
 * per ingredient group. plan then replays each top-level strategy through expand against its own
 * Ledger, which draws on inventory, then crafted surplus, then records farming. summarize turns
 * each replay into a Route, and routes are ranked by three comparators.
 */
package selneza.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes minimum-farm crafting plans using the already-obtainable item lists.
 *
 * <p>The solver explores recipe/substitution spaces with memoization, cycle
 * guards, and a small deterministic beam. Inventory and surplus are modeled
 * globally: once an ingredient is used anywhere in the chosen route, later
 * ingredients in any parallel branch cannot count it again. Crafting always
 * produces a whole multiple of the recipe's output count; crafted surplus can
 * satisfy later requirements for the same item.
 */
public final class CraftingPlanner {

  /**
   * solve returns no strategies for an item reached below this depth; the target is depth 0, so
   * depths 0 through 10 are explored.
   */
  private static final int MAX_DEPTH = 10;
  /**
   * Upper bound on the strategies diverseTrim keeps and memoizes for one item.
   */
  private static final int MAX_STRATEGIES_PER_ITEM = 12;
  /**
   * Per discovered substitute, only the first this-many usable strategies from its solve result
   * become choices.
   */
  private static final int MAX_CHILD_STRATEGIES = 3;
  /**
   * After sorting, an ingredient group offers at most this many choices across all its
   * substitutes.
   */
  private static final int MAX_GROUP_ALTERNATIVES = 6;
  /**
   * Beam width: after each ingredient group is folded in, only this many partial combinations
   * survive.
   */
  private static final int MAX_COMBINATIONS = 16;

  private CraftingPlanner() {}

  /**
   * summarize always yields BALANCED; withKind relabels a route with the comparator that selected
   * it.
   */
  public enum RouteKind {
    BALANCED,
    FEWEST_FARMS,
    FEWEST_CRAFTS
  }

  /**
   * summarize fills itemId for known farm needs, or leaves it null with unknown set and
   * conceptualId taken from the ledger's unknown key.
   */
  public record FarmNeed(String itemId, String conceptualId, int count, boolean unknown) {}

  /**
   * count is the per-craft group count, raised to at least 1, times the parent's craft count;
   * actualId and the child's itemId are null for unknown ingredients.
   */
  public record PlanIngredient(String conceptualId, String actualId, int count, boolean unknown, PlanNode child) {}

  /**
   * For a node that is not crafted, requested equals inventoryUsed + surplusUsed + farmed; for a
   * crafted node the remainder is covered by crafts times the recipe output count, with any excess
   * pushed to the ledger's surplus.
   */
  public record PlanNode(
      String itemId,
      String conceptualId,
      int requested,
      int inventoryUsed,
      int surplusUsed,
      int farmed,
      CodexData.RecipeDef recipe,
      int crafts,
      List<PlanIngredient> ingredients) {

    public boolean unknown() {
      return itemId == null;
    }

    public boolean crafted() {
      return recipe != null && crafts > 0;
    }
  }

  public record Route(
      RouteKind kind,
      String targetId,
      PlanNode root,
      List<FarmNeed> farming,
      int unknownCount,
      int distinctFarmItems,
      int totalFarmItems,
      int craftOperations,
      int inventoryUsed,
      int depth,
      boolean complete,
      String signature) {}

  /**
   * Computes up to six routes for one target: the best balanced, fewest-farm
   * and fewest-craft routes first, then further balanced alternatives. The
   * ledger works on the inventory without the target itself. Only discovered
   * substitutes are expanded.
   */
  public static List<Route> plan(
      CodexData data,
      Collection<String> discovered,
      Collection<String> seen,
      Map<String, Integer> inventory,
      String targetId) {
    // Null data or a blank target gives no routes rather than an error.
    if (data == null || targetId == null || targetId.isBlank()) return List.of();

    // Set.copyOf rejects a null collection or null elements, so discovered and seen must be
    // non-null here.
    Solver solver =
        new Solver(
            data,
            Set.copyOf(discovered),
            Set.copyOf(seen),
            inventory == null ? Map.of() : inventory);
    // Depth 0 is what keeps the target from being chosen as its own leaf while it has recipes.
    List<Strategy> strategies = solver.solve(targetId, 0, new LinkedHashSet<>());
    if (strategies.isEmpty()) {
      // With nothing solvable, one external leaf is used so the caller still gets a route that
      // farms the target.
      strategies =
          List.of(
              new LeafStrategy(
                  targetId,
                  true,
                  inventory != null && inventory.getOrDefault(targetId, 0) > 0));
    }

    List<Route> routes = new ArrayList<>();
    Set<String> signatures = new LinkedHashSet<>();
    for (Strategy strategy : strategies) {
      // Each strategy gets a fresh ledger, so inventory and surplus taken by one candidate never
      // affect another.
      Ledger ledger = new Ledger(PlannerInventory.withoutTarget(inventory, targetId));
      PlanNode root = expand(targetId, null, 1, strategy, ledger, new HashSet<>());
      Route route = summarize(targetId, root, ledger, strategy.signature());
      // Two strategies can replay to the same signature; only the first is kept.
      if (signatures.add(route.signature())) routes.add(route);
    }
    if (routes.isEmpty()) return List.of();

    Comparator<Route> balanced = routeComparator(RouteKind.BALANCED);
    Comparator<Route> farms = routeComparator(RouteKind.FEWEST_FARMS);
    Comparator<Route> crafts = routeComparator(RouteKind.FEWEST_CRAFTS);
    List<Route> picked = new ArrayList<>();
    // Always surface the three archetypes independently. Picking the three
    // best routes under one comparator can otherwise show three near-identical
    // routes even though a distinct farm- or craft-optimal route exists.
    addBest(picked, routes, balanced, RouteKind.BALANCED);
    addBest(picked, routes, farms, RouteKind.FEWEST_FARMS);
    addBest(picked, routes, crafts, RouteKind.FEWEST_CRAFTS);
    // Then fill a bounded number of additional balanced choices.
    routes.stream()
        .sorted(balanced)
        .forEach(
            candidate -> {
              // Caps the result at six routes, counting the up to three archetype picks added
              // above.
              if (picked.size() < 6
                  && picked.stream().noneMatch(p -> p.signature().equals(candidate.signature())))
                picked.add(withKind(candidate, RouteKind.BALANCED));
            });
    return List.copyOf(picked);
  }

  private static void addBest(
      List<Route> picked,
      List<Route> routes,
      Comparator<Route> comparator,
      RouteKind kind) {
    // Because each comparator ends on the signature, min is deterministic even among otherwise
    // equal routes.
    Route best = routes.stream().min(comparator).orElse(null);
    if (best == null) return;
    if (picked.stream().noneMatch(route -> route.signature().equals(best.signature())))
      picked.add(withKind(best, kind));
  }

  /**
   * Records are immutable, so relabelling a route builds a copy that differs only in kind.
   */
  private static Route withKind(Route route, RouteKind kind) {
    return new Route(
        kind,
        route.targetId(),
        route.root(),
        route.farming(),
        route.unknownCount(),
        route.distinctFarmItems(),
        route.totalFarmItems(),
        route.craftOperations(),
        route.inventoryUsed(),
        route.depth(),
        route.complete(),
        route.signature());
  }

  private static Comparator<Route> routeComparator(RouteKind kind) {
    // Boolean ordering puts false first, so complete routes sort ahead of incomplete ones, then
    // fewer unknown units win.
    Comparator<Route> base =
        Comparator.comparing((Route route) -> !route.complete())
            .thenComparingInt(Route::unknownCount);
    return switch (kind) {
      // Differs from FEWEST_FARMS only in preferring routes that use more held or surplus items
      // before comparing depth.
      case BALANCED ->
          base
              .thenComparingInt(Route::distinctFarmItems)
              .thenComparingInt(Route::totalFarmItems)
              .thenComparingInt(Route::craftOperations)
              .thenComparing(Comparator.comparingInt(Route::inventoryUsed).reversed())
              .thenComparingInt(Route::depth)
              .thenComparing(Route::signature);
      case FEWEST_FARMS ->
          base
              .thenComparingInt(Route::distinctFarmItems)
              .thenComparingInt(Route::totalFarmItems)
              .thenComparingInt(Route::craftOperations)
              .thenComparingInt(Route::depth)
              .thenComparing(Route::signature);
      case FEWEST_CRAFTS ->
          base
              .thenComparingInt(Route::craftOperations)
              .thenComparingInt(Route::distinctFarmItems)
              .thenComparingInt(Route::totalFarmItems)
              .thenComparingInt(Route::depth)
              .thenComparing(Route::signature);
    };
  }

  // ---- global inventory/surplus ledger ----

  private static final class Ledger {
    /**
     * Held counts still unclaimed; entries are removed when they reach zero.
     */
    final HashMap<String, Integer> inventory = new HashMap<>();
    /**
     * Crafted output beyond what its own node needed, open to any later request for the same item.
     */
    final HashMap<String, Integer> surplus = new HashMap<>();
    /**
     * Total farmed units per item id, summed across every branch of the route.
     */
    final LinkedHashMap<String, Integer> farm = new LinkedHashMap<>();
    /**
     * Units that need an undiscovered substitute, keyed by conceptual id, or "?" when that is
     * null.
     */
    final LinkedHashMap<String, Integer> unknown = new LinkedHashMap<>();

    Ledger(Map<String, Integer> initial) {
      if (initial != null)
        initial.forEach(
            (item, count) -> {
              // Null keys, null counts and non-positive counts are dropped, so every stored count
              // is at least 1.
              if (item != null && count != null && count > 0) inventory.put(item, count);
            });
    }

    int takeInventory(String itemId, int amount) {
      return take(inventory, itemId, amount);
    }

    int takeSurplus(String itemId, int amount) {
      return take(surplus, itemId, amount);
    }

    /**
     * Clamps the request to what is available: with 5 available, asking for 3 leaves 2, asking for
     * 8 takes 5 and removes the entry; a negative amount takes 0.
     */
    private static int take(Map<String, Integer> counts, String itemId, int amount) {
      int available = counts.getOrDefault(itemId, 0);
      int taken = Math.min(Math.max(0, amount), available);
      if (taken == available) counts.remove(itemId);
      else if (taken > 0) counts.put(itemId, available - taken);
      return taken;
    }
  }

  /**
   * Walks one strategy into a plan tree, writing consumption, surplus, farm and unknown totals
   * into the shared ledger; children are expanded in recipe order, so earlier siblings claim
   * inventory and surplus first.
   */
  private static PlanNode expand(
      String itemId,
      String conceptualId,
      int requested,
      Strategy strategy,
      Ledger ledger,
      Set<String> expanding) {
    if (itemId == null) {
      ledger.unknown.merge(
          conceptualId == null ? "?" : conceptualId, requested, Integer::sum);
      return new PlanNode(null, conceptualId, requested, 0, 0, 0, null, 0, List.of());
    }

    // Inventory is drawn before surplus, and both before any crafting or farming.
    int inventoryUsed = ledger.takeInventory(itemId, requested);
    int remainingAfterInventory = requested - inventoryUsed;
    int surplusUsed = ledger.takeSurplus(itemId, remainingAfterInventory);
    int required = remainingAfterInventory - surplusUsed;
    if (required <= 0) {
      return new PlanNode(
          itemId,
          conceptualId,
          requested,
          inventoryUsed,
          surplusUsed,
          0,
          null,
          0,
          List.of());
    }

    // Leaves never recurse; a recipe item already on the current expansion path is farmed instead,
    // so a cycle cannot recurse forever. The short-circuit means only recipe strategies are added
    // to the path.
    boolean canRecurse = !(strategy instanceof LeafStrategy) && expanding.add(itemId);
    if (!canRecurse) {
      ledger.farm.merge(itemId, required, Integer::sum);
      return new PlanNode(
          itemId, conceptualId, requested, inventoryUsed, surplusUsed, required, null, 0, List.of());
    }

    // Leaves returned above and UnknownStrategy arrives only with a null item, so the strategy
    // here is always a RecipeStrategy.
    RecipeStrategy recipeStrategy = (RecipeStrategy) strategy;
    CodexData.RecipeDef recipe = recipeStrategy.recipe;
    // Example: 5 required with output 4 gives 2 crafts, 8 produced and 3 surplus.
    int crafts = ceilDiv(required, recipe.outputCount());
    int produced = crafts * recipe.outputCount();
    int newSurplus = produced - required;
    // Surplus is recorded before the ingredients are expanded, so a descendant needing the same
    // item can take it from surplus before the cycle check is reached.
    if (newSurplus > 0) ledger.surplus.merge(itemId, newSurplus, Integer::sum);

    List<PlanIngredient> ingredients = new ArrayList<>();
    for (Choice choice : recipeStrategy.choices) {
      // A group count of zero or less is treated as 1 per craft.
      int need = Math.max(1, choice.count) * crafts;
      if (choice.unknown) {
        PlanNode child =
            expand(null, choice.conceptualId, need, UnknownStrategy.INSTANCE, ledger, expanding);
        ingredients.add(new PlanIngredient(choice.conceptualId, null, need, true, child));
      } else {
        PlanNode child =
            expand(choice.actualId, choice.conceptualId, need, choice.strategy, ledger, expanding);
        ingredients.add(
            new PlanIngredient(choice.conceptualId, choice.actualId, need, false, child));
      }
    }
    // Leaving the path here lets other branches craft this item again.
    expanding.remove(itemId);

    return new PlanNode(
        itemId,
        conceptualId,
        requested,
        inventoryUsed,
        surplusUsed,
        0,
        recipe,
        crafts,
        List.copyOf(ingredients));
  }

  /**
   * Farm entries come sorted by item id, then unknown entries by conceptual id; distinctFarmItems
   * and totalFarmItems both include the unknown entries, and a route is complete only when no
   * unknown units remain.
   */
  private static Route summarize(
      String targetId, PlanNode root, Ledger ledger, String signature) {
    List<FarmNeed> farming = new ArrayList<>();
    ledger.farm.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(entry -> farming.add(new FarmNeed(entry.getKey(), null, entry.getValue(), false)));
    ledger.unknown.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry -> farming.add(new FarmNeed(null, entry.getKey(), entry.getValue(), true)));
    int unknown = ledger.unknown.values().stream().mapToInt(Integer::intValue).sum();
    int total = ledger.farm.values().stream().mapToInt(Integer::intValue).sum() + unknown;
    Stats stats = stats(root, 0);

    // The route key is the full strategy signature plus every farm need, so
    // routes built from different strategies never collapse into one.
    StringBuilder sig = new StringBuilder(signature);
    for (FarmNeed need : farming) {
      // Appends entries such as "|wood:3" for a farm need or "|?ore:2" for an unknown one.
      sig.append('|').append(need.unknown ? "?" + need.conceptualId : need.itemId).append(':').append(need.count);
    }
    return new Route(
        RouteKind.BALANCED,
        targetId,
        root,
        List.copyOf(farming),
        unknown,
        farming.size(),
        total,
        stats.crafts,
        stats.inventoryUsed,
        stats.depth,
        unknown == 0,
        sig.toString());
  }

  private record Stats(int crafts, int inventoryUsed, int depth) {}

  /**
   * Sums crafts and consumed units over the tree; depth is the deepest ingredient level, so root,
   * child and grandchild give 2.
   */
  private static Stats stats(PlanNode node, int depth) {
    int crafts = node.crafts();
    int used = node.inventoryUsed() + node.surplusUsed();
    int maxDepth = depth;
    for (PlanIngredient ingredient : node.ingredients()) {
      Stats child = stats(ingredient.child(), depth + 1);
      crafts += child.crafts;
      used += child.inventoryUsed;
      maxDepth = Math.max(maxDepth, child.depth);
    }
    return new Stats(crafts, used, maxDepth);
  }

  private static int ceilDiv(int value, int divisor) {
    // Rounds up: ceilDiv(5, 4) is 2 and ceilDiv(8, 4) is 2.
    return (value + divisor - 1) / divisor;
  }

  // ---- bounded per-item strategy search ----

  private sealed interface Strategy permits LeafStrategy, RecipeStrategy, UnknownStrategy {
    Metrics metrics();

    Set<String> dependencies();

    String signature();
  }

  private record LeafStrategy(String itemId, boolean external, boolean onHand) implements Strategy {
    @Override
    public Metrics metrics() {
      // Held items cost nothing; otherwise the item is one farm, with 2 units when never seen and
      // 1 when seen.
      return new Metrics(
          0,
          onHand ? Set.of() : Set.of(itemId),
          onHand ? 0 : (external ? 2 : 1),
          0,
          0);
    }

    @Override
    public Set<String> dependencies() {
      return Set.of(itemId);
    }

    @Override
    public String signature() {
      return "L:" + itemId;
    }
  }

  /**
   * dependencies holds outputId plus every chosen child's dependencies; metrics count one craft
   * per recipe step, not per craft multiple.
   */
  private record RecipeStrategy(
      String outputId,
      CodexData.RecipeDef recipe,
      List<Choice> choices,
      Metrics metrics,
      Set<String> dependencies,
      String signature)
      implements Strategy {}

  private enum UnknownStrategy implements Strategy {
    INSTANCE;

    @Override
    public Metrics metrics() {
      // One unknown unit, which scale multiplies by the group count.
      return new Metrics(1, Set.of(), 0, 0, 0);
    }

    @Override
    public Set<String> dependencies() {
      return Set.of();
    }

    @Override
    public String signature() {
      return "?";
    }
  }

  private record Choice(String conceptualId, String actualId, int count, boolean unknown, Strategy strategy) {
    String signature() {
      // A known choice renders like "plank=wood x2" followed by its strategy signature in braces,
      // so identical substitutes with different sub-strategies stay distinct.
      return unknown
          ? "?=" + conceptualId + "x" + count
          : actualId + "=" + conceptualId + "x" + count + "{" + strategy.signature() + "}";
    }
  }

  private record Metrics(
      int unknown,
      Set<String> farms,
      int farmUnits,
      int crafts,
      int depth) {}

  private static final class Solver {
    private final CodexData data;
    private final Set<String> discovered;
    private final Set<String> seen;
    private final Map<String, Integer> inventory;
    /**
     * memo holds each item's last computed list; memoDepth holds the depth at which that list was
     * built.
     */
    private final HashMap<String, List<Strategy>> memo = new HashMap<>();
    private final HashMap<String, Integer> memoDepth = new HashMap<>();
    /**
     * Items whose solve is still on the recursion stack; re-entering one signals a cycle.
     */
    private final HashSet<String> active = new HashSet<>();

    Solver(
        CodexData data,
        Set<String> discovered,
        Set<String> seen,
        Map<String, Integer> inventory) {
      this.data = data;
      this.discovered = discovered;
      this.seen = seen;
      // Map.copyOf rejects null keys or values in the inventory.
      this.inventory = inventory == null ? Map.of() : Map.copyOf(inventory);
    }

    List<Strategy> solve(String itemId, int depth, Set<String> path) {
      if (depth > MAX_DEPTH || itemId == null) return List.of();
      // A deeper answer may be cut short by MAX_DEPTH or by the path above it:
      // reuse only answers found at this depth or above.
      List<Strategy> cached =
          memoDepth.getOrDefault(itemId, Integer.MAX_VALUE) <= depth ? memo.get(itemId) : null;
      // A list built at depth 3 is reused for a request at depth 5 but recomputed for one at depth
      // 2.
      if (cached != null) {
        // Only reuse cached strategies that do not depend on an entry of the
        // current path. Otherwise a cycle-broken local answer can be
        // incorrectly reused outside that cycle.
        List<Strategy> valid = new ArrayList<>();
        for (Strategy strategy : cached) {
          boolean collides = false;
          for (String dep : path)
            if (strategy.dependencies().contains(dep) && !dep.equals(itemId)) {
              collides = true;
              break;
            }
          if (!collides) valid.add(strategy);
        }
        // When every cached strategy collides with the path, the item is solved afresh.
        if (!valid.isEmpty()) return valid;
      }
      // Re-entry means a cycle: a seen item or one with no recipes becomes a leaf, external only
      // when unseen; anything else yields nothing.
      if (!active.add(itemId)) {
        if (seen.contains(itemId) || data.recipesForOutput(itemId).isEmpty())
          return List.of(
              new LeafStrategy(
                  itemId,
                  !seen.contains(itemId),
                  inventory.getOrDefault(itemId, 0) > 0));
        return List.of(); // prevent optimistic seen↔output cycles
      }

      LinkedHashMap<String, Strategy> out = new LinkedHashMap<>();
      boolean onHand = inventory.getOrDefault(itemId, 0) > 0;
      // An item counts as obtainable when held, seen, discovered, or craftable by no recipe at
      // all.
      boolean canObtain =
          onHand
              || seen.contains(itemId)
              || discovered.contains(itemId)
              || data.recipesForOutput(itemId).isEmpty();
      // Do not let a top-level crafting request collapse back to selecting the
      // target while it has recipes. Child leaves may still stop there to
      // break seen<->output cycles.
      if (canObtain && !(depth == 0 && !data.recipesForOutput(itemId).isEmpty()))
        addCandidate(out, new LeafStrategy(itemId, !seen.contains(itemId), onHand));

      // nextPath is this call's own copy, so siblings never see each other's path entries.
      Set<String> nextPath = new LinkedHashSet<>(path);
      nextPath.add(itemId);
      for (String recipeId : data.recipesForOutput(itemId)) {
        CodexData.RecipeDef recipe = data.recipes().get(recipeId);
        if (recipe == null) continue;
        // Seeds the beam with one empty combination; each group then multiplies it by that group's
        // choices.
        List<Partial> partials =
            List.of(new Partial(List.of(), new Metrics(0, Set.of(), 0, 0, 0), Set.of(), ""));
        boolean possible = true;
        for (CodexData.IngredientGroup group : recipe.groups()) {
          List<Choice> choices = groupChoices(group, depth, nextPath);
          // A group with no usable choice makes the whole recipe impossible.
          if (choices.isEmpty()) {
            possible = false;
            break;
          }
          List<Partial> next = new ArrayList<>();
          for (Partial partial : partials) {
            for (Choice choice : choices) {
              // Example: a seen leaf with 1 farm unit in a group of count 3 adds 3 farm units.
              Metrics nextMetrics =
                  merge(partial.metrics, scale(choice.strategy.metrics(), group.count()));
              LinkedHashSet<String> deps = new LinkedHashSet<>(partial.dependencies);
              deps.addAll(choice.strategy.dependencies());
              if (deps.contains(itemId)) continue; // direct recipe cycle
              ArrayList<Choice> selected = new ArrayList<>(partial.choices);
              selected.add(choice);
              next.add(
                  new Partial(
                      List.copyOf(selected),
                      nextMetrics,
                      Set.copyOf(deps),
                      partial.signature + "|" + choice.signature()));
            }
          }
          // Deduplicates and keeps the best MAX_COMBINATIONS partials before the next group is
          // folded in.
          partials = trimPartials(next);
          if (partials.isEmpty()) {
            possible = false;
            break;
          }
        }
        if (!possible) continue;
        for (Partial partial : partials) {
          LinkedHashSet<String> deps = new LinkedHashSet<>(partial.dependencies);
          deps.add(itemId);
          // The recipe adds one craft step and one level of depth on top of its deepest chosen
          // ingredient.
          Metrics metrics =
              new Metrics(
                  partial.metrics.unknown,
                  partial.metrics.farms,
                  partial.metrics.farmUnits,
                  partial.metrics.crafts + 1,
                  Math.max(1, partial.metrics.depth + 1));
          String sig = "R:" + recipe.id() + partial.signature;
          addCandidate(
              out,
              new RecipeStrategy(itemId, recipe, partial.choices, metrics, Set.copyOf(deps), sig));
        }
      }
      // Leaving the active set before memoizing lets later visits use the cached answer instead of
      // the cycle rule.
      active.remove(itemId);
      ArrayList<Strategy> trimmed = new ArrayList<>(out.values());
      trimmed.sort(strategyComparator());
      trimmed = diverseTrim(trimmed, MAX_STRATEGIES_PER_ITEM);
      List<Strategy> result = List.copyOf(trimmed);
      // Overwrites any earlier entry, so memoDepth always matches the list now stored.
      memo.put(itemId, result);
      memoDepth.put(itemId, depth);
      return result;
    }

    /**
     * Pairs originals and substitutes by index, up to the shorter list; the unknown fallback
     * appears only when no discovered substitute produced a choice and at least one was
     * undiscovered.
     */
    private List<Choice> groupChoices(
        CodexData.IngredientGroup group, int depth, Set<String> path) {
      List<Choice> choices = new ArrayList<>();
      boolean hasUnknown = false;
      int substitutes = Math.min(group.originals().size(), group.substitutes().size());
      for (int i = 0; i < substitutes; i++) {
        String original = group.originals().get(i);
        String substitute = group.substitutes().get(i);
        if (!discovered.contains(substitute)) {
          hasUnknown = true;
          continue;
        }
        // Keep several strategies per substitute, not just the single best one.
        List<Strategy> sub = solve(substitute, depth + 1, path);
        int kept = 0;
        for (Strategy strategy : sub) {
          // Drops strategies that rely on any item on the current path, which would close a cycle.
          if (strategy.dependencies().stream().anyMatch(path::contains)) continue;
          choices.add(new Choice(original, substitute, group.count(), false, strategy));
          if (++kept >= MAX_CHILD_STRATEGIES) break;
        }
      }
      choices.sort(Comparator.comparing(Choice::strategy, strategyComparator()));
      if (choices.size() > MAX_GROUP_ALTERNATIVES)
        choices.subList(MAX_GROUP_ALTERNATIVES, choices.size()).clear();
      if (choices.isEmpty() && hasUnknown && !group.originals().isEmpty())
        choices.add(
            new Choice(group.originals().get(0), null, group.count(), true, UnknownStrategy.INSTANCE));
      return List.copyOf(choices);
    }

    private static ArrayList<Partial> trimPartials(List<Partial> partials) {
      LinkedHashMap<String, Partial> unique = new LinkedHashMap<>();
      // Keeps the first partial for each signature.
      for (Partial partial : partials) unique.putIfAbsent(partial.signature, partial);
      ArrayList<Partial> list = new ArrayList<>(unique.values());
      list.sort(partialComparator());
      if (list.size() > MAX_COMBINATIONS) list.subList(MAX_COMBINATIONS, list.size()).clear();
      return list;
    }

    /**
     * Seeds the pick with the best under each of three comparators, then fills from the sorted
     * list up to limit, so distinct farm-optimal and craft-optimal strategies survive the cut.
     */
    private static ArrayList<Strategy> diverseTrim(
        List<Strategy> sorted, int limit) {
      ArrayList<Strategy> picked = new ArrayList<>();
      addStrategyBest(picked, sorted, strategyComparator());
      addStrategyBest(picked, sorted, farmComparator());
      addStrategyBest(picked, sorted, craftComparator());
      for (Strategy candidate : sorted) {
        if (picked.size() >= limit) break;
        if (picked.stream().noneMatch(p -> p.signature().equals(candidate.signature())))
          picked.add(candidate);
      }
      return picked;
    }

    private static void addStrategyBest(
        List<Strategy> picked, List<Strategy> sorted, Comparator<Strategy> comparator) {
      Strategy best = sorted.stream().min(comparator).orElse(null);
      if (best != null
          && picked.stream().noneMatch(p -> p.signature().equals(best.signature())))
        picked.add(best);
    }

    private static void addCandidate(Map<String, Strategy> out, Strategy strategy) {
      // The first strategy with a given signature wins.
      out.putIfAbsent(strategy.signature(), strategy);
    }
  }

  private record Partial(
      List<Choice> choices, Metrics metrics, Set<String> dependencies, String signature) {}

  /**
   * Multipliers below 1 count as 1; the farm set and depth are unchanged, since repeating an
   * ingredient adds units but no new farm item or chain length.
   */
  private static Metrics scale(Metrics metrics, int multiplier) {
    return new Metrics(
        metrics.unknown * Math.max(1, multiplier),
        metrics.farms,
        metrics.farmUnits * Math.max(1, multiplier),
        metrics.crafts * Math.max(1, multiplier),
        metrics.depth);
  }

  private static Metrics merge(Metrics a, Metrics b) {
    // A farm item shared by two ingredients counts once in the distinct farm set.
    LinkedHashSet<String> farms = new LinkedHashSet<>(a.farms);
    farms.addAll(b.farms);
    // Depth is a measure of longest dependency chain, not sibling count.
    return new Metrics(
        a.unknown + b.unknown,
        Set.copyOf(farms),
        a.farmUnits + b.farmUnits,
        a.crafts + b.crafts,
        Math.max(a.depth, b.depth));
  }

  /**
   * Differs from farmComparator only by the depth tie-break before the signature.
   */
  private static Comparator<Strategy> strategyComparator() {
    return Comparator.<Strategy>comparingInt(s -> s.metrics().unknown)
        .thenComparingInt(s -> s.metrics().farms.size())
        .thenComparingInt(s -> s.metrics().farmUnits)
        .thenComparingInt(s -> s.metrics().crafts)
        .thenComparingInt(s -> s.metrics().depth)
        .thenComparing(Strategy::signature);
  }

  private static Comparator<Strategy> farmComparator() {
    return Comparator.<Strategy>comparingInt(s -> s.metrics().unknown)
        .thenComparingInt(s -> s.metrics().farms.size())
        .thenComparingInt(s -> s.metrics().farmUnits)
        .thenComparingInt(s -> s.metrics().crafts)
        .thenComparing(Strategy::signature);
  }

  /**
   * Ranks craft steps ahead of farm counts, after unknowns.
   */
  private static Comparator<Strategy> craftComparator() {
    return Comparator.<Strategy>comparingInt(s -> s.metrics().unknown)
        .thenComparingInt(s -> s.metrics().crafts)
        .thenComparingInt(s -> s.metrics().farms.size())
        .thenComparingInt(s -> s.metrics().farmUnits)
        .thenComparing(Strategy::signature);
  }

  /**
   * Beam ordering for partial combinations; it has no depth term.
   */
  private static Comparator<Partial> partialComparator() {
    return Comparator.<Partial>comparingInt(p -> p.metrics.unknown)
        .thenComparingInt(p -> p.metrics.farms.size())
        .thenComparingInt(p -> p.metrics.farmUnits)
        .thenComparingInt(p -> p.metrics.crafts)
        .thenComparing(p -> p.signature);
  }
}
