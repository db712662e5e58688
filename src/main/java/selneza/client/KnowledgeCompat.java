package selneza.client;

import selneza.core.RuntimeRecipeIndex;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side compatibility expansion for the recipe atlas.
 *
 * <p>Each known item is expanded with every physical item that appears among the
 * ingredients of a recipe that also accepts it. Only items present in the model's
 * identity mapping are expanded, and expansions are cached per model fingerprint.</p>
 */
public final class KnowledgeCompat {
    /**
     * Keyed by model fingerprint, so models with the same fingerprint share one expansion map;
     * entries are never evicted.
     */
    private static final Map<String, Map<String, Set<String>>> CACHE = new ConcurrentHashMap<>();

    private KnowledgeCompat() {
    }

    public static Set<String> expand(Set<String> items, RuntimeRecipeIndex.Model model) {
        // With no items or no model nothing is expanded; the input still comes back as an
        // immutable copy, and null becomes an empty set.
        if (items == null || items.isEmpty() || model == null) return items == null ? Set.of() : Set.copyOf(items);
        // The expansion is built once per fingerprint, so it has to reflect every recipe in the
        // model at that point.
        Map<String, Set<String>> expansion = CACHE.computeIfAbsent(model.fingerprint(), ignored -> build(model));
        // Input items stay first, in their original order, followed by the derived ones.
        LinkedHashSet<String> result = new LinkedHashSet<>(items);
        for (String item : items) {
            Set<String> derived = expansion.get(item);
            if (derived != null) result.addAll(derived);
        }
        return Collections.unmodifiableSet(result);
    }

    private static Map<String, Set<String>> build(RuntimeRecipeIndex.Model model) {
        Map<String, LinkedHashSet<String>> components = new HashMap<>();
        for (RuntimeRecipeIndex.Recipe recipe : model.recipes().values()) {
            LinkedHashSet<String> cluster = new LinkedHashSet<>();
            for (RuntimeRecipeIndex.Ingredient ingredient : recipe.ingredients()) cluster.addAll(ingredient.physical());
            if (cluster.isEmpty()) continue;
            for (String physical : cluster) {
                // Only mapped items get an entry, but each entry takes the whole cluster, so
                // unmapped items can still appear as derived items.
                if (!model.actsAs().containsKey(physical)) continue;
                components.computeIfAbsent(physical, ignored -> new LinkedHashSet<>()).addAll(cluster);
            }
        }

        Map<String, Set<String>> result = new HashMap<>();
        // Example: recipes with physical ingredients {a,b} and {b,c}, with a and b mapped, give
        // a→{a,b} and b→{a,b,c}; c gets no entry.
        components.forEach((item, cluster) -> result.put(item, Set.copyOf(cluster)));
        return Map.copyOf(result);
    }
}
