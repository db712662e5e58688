package selneza.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Route boundary for recursive planning.
 */
public final class PlannerInventory {
    private PlannerInventory() {
    }

    /**
     * Remove the route's own primary output from the available supply while
     * leaving every other carried/effective item untouched, so a route never
     * satisfies its target with the target itself.
     */
    public static Map<String, Integer> withoutTarget(Map<String, Integer> inventory, String targetItem) {
        // Null becomes an empty map. An empty map or a null target comes back unchanged.
        if (inventory == null || inventory.isEmpty() || targetItem == null) {
            return inventory == null ? Map.of() : inventory;
        }
        // The same instance is returned when there is nothing to remove. A copy, in the same
        // order, is made only when removing.
        if (!inventory.containsKey(targetItem)) return inventory;
        LinkedHashMap<String, Integer> filtered = new LinkedHashMap<>(inventory);
        filtered.remove(targetItem);
        return filtered;
    }
}
