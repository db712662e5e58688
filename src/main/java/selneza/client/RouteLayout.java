/*
 * Turns a planned recipe tree into positioned boxes and connecting edges for drawing. Layout takes
 * two passes: measure walks the plan depth-first, applying per-path overrides and expansion
 * choices and computing each subtree's height; place then puts each item at its center, its recipe
 * node to the left, and its inputs further left, stacked around that center. Nodes are addressed
 * by dotted paths ("0" for the root, "0.1" for its second input), which tie together the expanded
 * set, the overrides and byPath lookups. computeBounds runs last over everything placed.
 */
package selneza.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Family-tree layout for a recipe route.
 *
 * <p>The route grows right to left: each item is followed on its left by its
 * recipe node, and the recipe's inputs are stacked further left. Every parent is
 * centered vertically over the stacked subtrees of its inputs, with a fixed gap
 * between sibling subtrees.</p>
 */
public final class RouteLayout {
    public enum NodeKind { ITEM, RECIPE }
    public enum EdgeKind { INPUT, OUTPUT }

    /**
     * A plan node with visible inputs yields two VisualNodes sharing one path, with ids "item:"
     * and "recipe:" plus the path, so path lookups also need the kind; x and y are the box center.
     */
    public record VisualNode(String id, String path, NodeKind kind, RecipePlanner.PlanNode planNode,
            CodexData.IngredientGroup ingredientGroup, boolean hiddenChildren,
            double x, double y, double width, double height) {
        public double left() { return x - width * 0.5; }
        public double right() { return x + width * 0.5; }
        public double top() { return y - height * 0.5; }
        public double bottom() { return y + height * 0.5; }
    }

    /**
     * bendX is the x where an input edge turns; output edges carry NaN there.
     */
    public record VisualEdge(EdgeKind kind, double x1, double y1, double x2, double y2, double bendX) {}
    public record Bounds(double minX, double minY, double maxX, double maxY) {
        /**
         * Width and height never drop below 1, even for a degenerate box.
         */
        public double width() { return Math.max(1.0, maxX - minX); }
        public double height() { return Math.max(1.0, maxY - minY); }
        public double centerX() { return (minX + maxX) * 0.5; }
        public double centerY() { return (minY + maxY) * 0.5; }
    }

    private static final double ITEM_WIDTH = 28.0;
    private static final double ITEM_HEIGHT = 28.0;
    private static final double SWAP_WIDTH = 62.0;
    private static final double RECIPE_SIZE = 20.0;
    private static final double SIBLING_GAP = 24.0;
    private static final double ITEM_RECIPE_GAP = 24.0;
    private static final double RECIPE_CHILD_GAP = 42.0;

    private final ArrayList<VisualNode> nodes = new ArrayList<>();
    private final ArrayList<VisualEdge> edges = new ArrayList<>();
    /**
     * Kept unchanged when nothing is placed, so an empty layout still reports a nonempty area.
     */
    private Bounds bounds = new Bounds(-100, -50, 50, 50);

    public static RouteLayout build(RecipePlanner.Plan plan) {
        // Every path in the plan is marked expanded, so the whole tree is drawn, with no
        // overrides.
        if (plan == null || plan.root() == null) return new RouteLayout();
        LinkedHashSet<String> all = new LinkedHashSet<>();
        collectPaths(plan.root(), "0", all);
        return buildInteractive(plan, all, Map.of());
    }

    public static RouteLayout buildInteractive(RecipePlanner.Plan plan,
                                               Set<String> expanded,
                                               Map<String, RecipePlanner.PlanNode> overrides) {
        RouteLayout result = new RouteLayout();
        if (plan == null || plan.root() == null) return result;
        // Null sets and maps count as empty, so only the root item is shown unless its path is
        // expanded.
        Set<String> expansion = expanded == null ? Set.of() : expanded;
        Map<String, RecipePlanner.PlanNode> replacements = overrides == null ? Map.of() : overrides;
        Measured measured = result.measure(plan.root(), "0", null, expansion, replacements);
        // The root item is centered at the origin; every recipe and input lands at negative x.
        result.place(measured, 0, 0);
        result.computeBounds();
        return result;
    }

    private static void collectPaths(RecipePlanner.PlanNode node, String path, Set<String> paths) {
        paths.add(path);
        for (int i = 0; i < node.children().size(); i++) {
            collectPaths(node.children().get(i), path + "." + i, paths);
        }
    }

    public List<VisualNode> nodes() { return Collections.unmodifiableList(nodes); }
    public List<VisualEdge> edges() { return Collections.unmodifiableList(edges); }
    public Bounds bounds() { return bounds; }

    public VisualNode hit(double x, double y) {
        // Scans from the last node added, so a later node wins where boxes overlap; each box gets
        // a 3-unit margin on all sides.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            VisualNode node = nodes.get(i);
            if (x >= node.left() - 3 && x <= node.right() + 3
                    && y >= node.top() - 3 && y <= node.bottom() + 3) return node;
        }
        return null;
    }

    public VisualNode byPath(String path, NodeKind kind) {
        for (VisualNode node : nodes) {
            // Linear scan; the first match in placement order wins.
            if (node.kind() == kind && node.path().equals(path)) return node;
        }
        return null;
    }

    private Measured measure(RecipePlanner.PlanNode source, String path,
                             CodexData.IngredientGroup group, Set<String> expanded,
                             Map<String, RecipePlanner.PlanNode> overrides) {
        // An override replaces the node at this path and everything below it, since the children
        // are read from the replacement.
        RecipePlanner.PlanNode node = overrides.getOrDefault(path, source);
        // Inputs are shown only for crafted nodes that have children and whose path is in the
        // expanded set.
        boolean showChildren = node.crafted() && !node.children().isEmpty() && expanded.contains(path);
        ArrayList<Measured> children = new ArrayList<>();
        double childHeight = 0.0;
        if (showChildren) {
            for (int i = 0; i < node.children().size(); i++) {
                // Input i uses the recipe's ingredient group i; children beyond the group list get
                // null.
                CodexData.IngredientGroup childGroup = i < node.recipe().groups().size()
                        ? node.recipe().groups().get(i) : null;
                Measured child = measure(node.children().get(i), path + "." + i, childGroup, expanded, overrides);
                children.add(child);
                // Gaps go only between siblings: two leaves of height 28 give 28 + 24 + 28 = 80.
                if (childHeight > 0.0) childHeight += SIBLING_GAP;
                childHeight += child.height;
            }
        }
        double width = itemWidth(node);
        // A subtree is never shorter than one item box, even with no visible children.
        double height = Math.max(ITEM_HEIGHT, childHeight);
        return new Measured(node, path, group, children, height, width,
                node.crafted() && !node.children().isEmpty() && !showChildren);
    }

    private void place(Measured node, double centerX, double centerY) {
        RecipePlanner.PlanNode planNode = node.node;
        VisualNode item = new VisualNode("item:" + node.path, node.path, NodeKind.ITEM, planNode,
                node.group, node.hiddenChildren, centerX, centerY, node.ownWidth, ITEM_HEIGHT);
        nodes.add(item);
        if (node.children.isEmpty()) return;

        // With a 28-wide item at x = 0, left is -14, so the recipe center is -14 - 24 - 10 = -48
        // and its box spans -58 to -38.
        double recipeX = item.left() - ITEM_RECIPE_GAP - RECIPE_SIZE * 0.5;
        VisualNode recipe = new VisualNode("recipe:" + node.path, node.path, NodeKind.RECIPE, planNode,
                node.group, false, recipeX, centerY, RECIPE_SIZE, RECIPE_SIZE);
        nodes.add(recipe);
        edges.add(new VisualEdge(EdgeKind.OUTPUT, recipe.right(), centerY, item.left(), centerY, Double.NaN));

        // Recomputes the stacked height that measure summed, without the item-height minimum, so
        // inputs stay centered on the parent; both sums must stay in step.
        double totalChildHeight = 0.0;
        for (Measured child : node.children) {
            if (totalChildHeight > 0.0) totalChildHeight += SIBLING_GAP;
            totalChildHeight += child.height;
        }
        double top = centerY - totalChildHeight * 0.5;
        // All input edges of one recipe share this bend x.
        double bendX = recipe.left() - 18.48;
        for (Measured child : node.children) {
            // For two leaf children around y = 0: total 80, top -40, first center -26, then top
            // moves to 12 and the second center is 26.
            double childCenter = top + child.height * 0.5;
            // Child x is recipe.left minus 42 minus half the child's width, so a 28-wide child
            // beside a recipe whose left is -58 sits at -114.
            place(child, recipe.left() - RECIPE_CHILD_GAP - child.ownWidth * 0.5, childCenter);
            // The child's item node was just added by place; it is looked up by path and kind to
            // anchor the edge at its right side.
            VisualNode childNode = byPath(child.path, NodeKind.ITEM);
            if (childNode != null) {
                edges.add(new VisualEdge(EdgeKind.INPUT, childNode.right(), childCenter,
                        recipe.left(), centerY, bendX));
            }
            top += child.height + SIBLING_GAP;
        }
    }

    private void computeBounds() {
        if (nodes.isEmpty()) return;
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (VisualNode node : nodes) {
            minX = Math.min(minX, node.left());
            minY = Math.min(minY, node.top());
            maxX = Math.max(maxX, node.right());
            maxY = Math.max(maxY, node.bottom());
        }
        // Adds 18 units of padding on every side of the placed boxes.
        bounds = new Bounds(minX - 18, minY - 18, maxX + 18, maxY + 18);
    }

    private static double itemWidth(RecipePlanner.PlanNode node) {
        // Unknown nodes, and nodes whose conceptual id differs from the item id, get the wider
        // 62-unit box.
        if (node.unknown()) return SWAP_WIDTH;
        if (node.conceptualId() != null && !node.conceptualId().equals(node.itemId())) return SWAP_WIDTH;
        return ITEM_WIDTH;
    }

    /**
     * Immutable result of measure, holding the resolved node, its path and group, measured
     * children, subtree height and own box width for place to consume.
     */
    private static final class Measured {
        final RecipePlanner.PlanNode node;
        final String path;
        final CodexData.IngredientGroup group;
        final ArrayList<Measured> children;
        final double height;
        final double ownWidth;
        final boolean hiddenChildren;

        Measured(RecipePlanner.PlanNode node, String path, CodexData.IngredientGroup group,
                 ArrayList<Measured> children, double height, double ownWidth, boolean hiddenChildren) {
            this.node = node;
            this.path = path;
            this.group = group;
            this.children = children;
            this.height = height;
            this.ownWidth = ownWidth;
            this.hiddenChildren = hiddenChildren;
        }
    }
}
