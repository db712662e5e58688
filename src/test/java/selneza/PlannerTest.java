/*
 * Checks the recipe planners, route layout and identity graph against CodexData built from fixed
 * seeds (42, 3 and 62), so the expected counts and ids hold only for those seeds. RecipePlanner
 * plans feed RouteLayout, and recontextualize makes a planner with other known items and held
 * counts. CraftingPlanner routes are walked node by node to check that supply covers demand.
 * GraphModel is synced, stepped until settled, snapshotted and restored.
 */
package selneza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import selneza.client.CodexData;
import selneza.client.CraftingPlanner;
import selneza.client.GraphModel;
import selneza.client.RecipePlanner;
import selneza.client.RouteLayout;

/** The planners and layouts that a caller runs over CodexData. */
class PlannerTest {
    @Test
    void recipePlannerPlansRoutesThatRouteLayoutLaysOut() throws Exception {
        CodexData data = CodexData.load(42L);
        RecipePlanner planner = new RecipePlanner(data, data.catalogItems(), Map.of(), RecipePlanner.RankMode.BALANCED);
        RecipePlanner.Plan best = planner.plan("minecraft:blast_furnace", 1, 3).getFirst();
        assertTrue(best.complete());
        assertTrue(best.depth() > 1);
        assertEquals("minecraft:blast_furnace", best.root().recipe().outputId());

        RouteLayout full = RouteLayout.build(best);
        // The expanded set holds only the id "0", which the test takes to be the root, so this
        // layout must have fewer nodes and be narrower than the full build.
        RouteLayout rootOnly = RouteLayout.buildInteractive(best, Set.of("0"), Map.of());
        assertTrue(full.nodes().size() > rootOnly.nodes().size());
        assertTrue(full.bounds().width() > rootOnly.bounds().width());

        // In seed 42 the stick has exactly two recipes, and planSpecificRecipe pins the root to
        // the recipe whose id it is given.
        assertEquals(2, planner.planAllRecipes("minecraft:stick", 1).size());
        assertEquals("minecraft:stick_from_bamboo_item",
                planner.planSpecificRecipe("minecraft:stick", 1, "minecraft:stick_from_bamboo_item").root().recipe().id());
    }

    @Test
    void recipePlannerLeavesUndiscoveredSubstitutesUnknownAndNeverUsesTheTargetItself() throws Exception {
        CodexData data = CodexData.load(42L);
        RecipePlanner planner = new RecipePlanner(data, data.catalogItems(), Map.of(), RecipePlanner.RankMode.BALANCED);
        // With no known items and nothing held, the plan cannot finish, and at least one planks id
        // must show up among its unknown needs; the map's text is the failure message.
        RecipePlanner.Plan blind = planner.recontextualize(List.of(), Map.of(), RecipePlanner.RankMode.BALANCED)
                .plan("minecraft:crafting_table", 1, 1).getFirst();
        assertFalse(blind.complete());
        assertTrue(blind.unknownNeeds().keySet().stream().anyMatch(id -> id.endsWith("_planks")), blind.unknownNeeds().toString());

        // Five crafting tables are held, yet the root is still crafted, because held copies of the
        // target are not used to supply the target itself.
        RecipePlanner.Plan held = planner.recontextualize(data.catalogItems(), Map.of("minecraft:crafting_table", 5),
                RecipePlanner.RankMode.BALANCED).plan("minecraft:crafting_table", 1, 1).getFirst();
        assertTrue(held.root().crafted());
    }

    @Test
    void craftingPlannerRoutesATarget() throws Exception {
        CodexData data = CodexData.load(42L);
        List<CraftingPlanner.Route> routes = CraftingPlanner.plan(data, data.catalogItems(), Set.of(), Map.of(), "minecraft:map");
        CraftingPlanner.Route best = routes.getFirst();
        // The first route must be the BALANCED kind, and it must contain some farming.
        assertEquals(CraftingPlanner.RouteKind.BALANCED, best.kind());
        assertTrue(best.complete());
        assertEquals("minecraft:map", best.root().recipe().outputId());
        assertFalse(best.farming().isEmpty());

        // In seed 3 the iron block is first met under the stick it needs itself; at the table's own level it is crafted.
        CodexData three = CodexData.load(3L);
        // This passes if any route, not only the first, carries the iron block's recipe marker in
        // its signature.
        assertTrue(CraftingPlanner.plan(three, three.catalogItems(), Set.of(), Map.of(), "minecraft:smithing_table")
                .stream().anyMatch(route -> route.signature().contains("{R:minecraft:iron_block")));
    }

    @Test
    void craftingPlannerLedgerCountsInventoryAndSurplusOnceAndNeverUsesTheTarget() throws Exception {
        // In seed 62 the smithing table's route needs physical oak planks twice and reuses a craft's surplus.
        CodexData data = CodexData.load(62L);
        CraftingPlanner.Route route = CraftingPlanner.plan(data, data.catalogItems(), Set.of(),
                Map.of("minecraft:oak_planks", 1, "minecraft:smithing_table", 3), "minecraft:smithing_table").getFirst();
        // Three smithing tables are held, yet none are taken from inventory for the root.
        assertEquals(0, route.root().inventoryUsed());
        assertTrue(route.root().crafted());

        Map<String, Integer> demand = new HashMap<>(), supply = new HashMap<>(), inventory = new HashMap<>();
        int[] surplusUsed = {0};
        // The walk tallies, per item, what nodes request and what they supply. For example, a node
        // with 2 crafts of a 4-output recipe that also takes 1 from inventory supplies 9.
        walk(route.root(), node -> {
            demand.merge(node.itemId(), node.requested(), Integer::sum);
            int produced = node.crafted() ? node.crafts() * node.recipe().outputCount() : 0;
            supply.merge(node.itemId(), produced + node.inventoryUsed() + node.farmed(), Integer::sum);
            inventory.merge(node.itemId(), node.inventoryUsed(), Integer::sum);
            surplusUsed[0] += node.surplusUsed();
        });
        // Surplus is not added to supply. A craft's extra output already counts at the node that
        // made it, and the node that reuses it adds only to demand.
        assertTrue(surplusUsed[0] > 0);
        // The single held plank is counted once across the whole tree, even though the route needs
        // planks twice.
        assertEquals(1, inventory.get("minecraft:oak_planks"));
        // Each visit merges into both maps for the same item, so every demanded item also has a
        // supply entry and get never returns null here.
        demand.forEach((item, need) -> assertTrue(supply.get(item) >= need, item + " needs " + need + " has " + supply.get(item)));
    }

    @Test
    void graphModelPairsIdentitiesSettlesThemAndRestoresSavedPositions() throws Exception {
        CodexData data = CodexData.load(42L);
        // firstKey and lastKey take the smallest and largest keys of the actsAs map. The spyglass
        // is given by id.
        List<String> identities = List.of(data.actsAs().firstKey(), data.actsAs().lastKey(), "minecraft:spyglass");
        GraphModel graph = new GraphModel();
        graph.sync(data, identities, Map.of());
        assertEquals(4, graph.nodeCount());
        assertEquals(2, graph.edgeCount());
        // After 200 steps of 1.0, each node's x must sit within 0.01 of its targetX and lie
        // strictly inside the bounds.
        for (int i = 0; i < 200; i++) graph.step(1.0);
        GraphModel.Bounds bounds = graph.bounds();
        for (GraphModel.Node node : graph.nodes()) {
            assertEquals(node.targetX, node.x, 0.01);
            assertTrue(node.x > bounds.minX() && node.x < bounds.maxX() && node.y > bounds.minY() && node.y < bounds.maxY());
        }

        // A mutable copy, so that one source entry can be overwritten before the restore.
        Map<String, GraphModel.SavedNode> saved = new HashMap<>(graph.snapshotPositions());
        String source = GraphModel.sourceNodeId(identities.getFirst());
        saved.put(source, new GraphModel.SavedNode(77.0, 88.0, false, 1.0));
        GraphModel restored = new GraphModel();
        // When the saved map is passed to sync, the source node takes x 77 from its entry, and it
        // is still paired with the item that actsAs gives for its identity.
        restored.sync(data, identities, saved);
        assertEquals(77.0, restored.node(source).x);
        assertEquals(data.actsAs(identities.getFirst()), restored.targetNodeForSource(identities.getFirst()).itemId);
    }

    /**
     * Pre-order depth-first walk. A node with a null item id is not visited, but its ingredient
     * children still are.
     */
    private static void walk(CraftingPlanner.PlanNode node, java.util.function.Consumer<CraftingPlanner.PlanNode> visit) {
        if (node.itemId() != null) visit.accept(node);
        for (CraftingPlanner.PlanIngredient ingredient : node.ingredients()) walk(ingredient.child(), visit);
    }
}
