/*
 * Lays out and animates a graph of item pairs, where each pair links a source item to the item
 * CodexData says it acts as. sync is the entry point: it dedupes and sorts the identities, groups
 * them into keyword-based regions, sizes each region as a grid, packs the regions into rows, and
 * gives every source and target node a slot and one identity edge. step then eases nodes toward
 * their slots and cools their heat, and hasActivity reports whether more steps would still change
 * anything. Nodes are kept across sync calls by id, so their positions carry over, and saved
 * snapshots can seed new nodes.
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

public final class GraphModel {
    /**
     * Size of one pair cell in layout units. The source node sits SOURCE_OFFSET and the target
     * TARGET_OFFSET from the cell's left edge, so the two are 70 apart and centred vertically in a
     * 48-high row.
     */
    private static final double PAIR_WIDTH = 132.0;
    private static final double PAIR_HEIGHT = 48.0;
    private static final double SOURCE_OFFSET = 31.0;
    private static final double TARGET_OFFSET = 101.0;
    /**
     * Padding around each region's grid and the gap between packed regions: 28 on each side, 34
     * above the first row and 18 below the last.
     */
    private static final double REGION_PAD_X = 28.0;
    private static final double REGION_PAD_TOP = 34.0;
    private static final double REGION_PAD_BOTTOM = 18.0;
    private static final double REGION_GAP = 8.0;

    public enum NodeType { ITEM, RECIPE }

    public enum EdgeType { IDENTITY, INGREDIENT, OUTPUT }

    /**
     * Which side of a pair a node stands for.
     */
    public enum NodeRole { SOURCE, TARGET }

    /**
     * One graph vertex. The final fields are fixed at creation; position, slot, heat, stability
     * and the flags are updated by sync, step and the reheat and unpin methods.
     */
    public static final class Node {
        public final String id;
        public final NodeType type;
        public final String itemId;
        public final CodexData.RecipeDef recipe;
        public final String label;
        public final String family;
        public final String pairSourceId;
        public final String regionKey;
        public final NodeRole role;
        /**
         * x and y are the drawn position, and targetX and targetY are the slot assigned by the
         * latest sync; step zeroes vx and vy.
         */
        public double x, y, vx, vy, targetX, targetY;
        public double heat = 1.0;
        /**
         * Starts at 0 and rises by 0.035 per step, capped at 1; unpinAllAndReheat resets it to 0.
         */
        public double stability;
        public boolean pinned;
        public boolean newborn = true;
        public long bornRevision;
        public int componentIndex = -1;

        /**
         * This constructor builds only item nodes, so type is ITEM and recipe is null. family is
         * the colour suffix from colorFamily, or null when the item is not a colour variant.
         */
        private Node(String id, String itemId, String pairSourceId, String regionKey,
                NodeRole role, String label) {
            this.id = id;
            this.type = NodeType.ITEM;
            this.itemId = itemId;
            this.recipe = null;
            this.label = label;
            this.family = colorFamily(itemId);
            this.pairSourceId = pairSourceId;
            this.regionKey = regionKey;
            this.role = role;
        }

        /**
         * The same fixed radius for every node.
         */
        public double radius() { return 18.0; }

        /**
         * A pinned node reports zero mobility; any other node reports its heat, floored at 0.1, so
         * a fully cooled node still returns 0.1.
         */
        public double mobility() {
            return pinned ? 0.0 : Math.max(0.1, heat);
        }
    }

    /**
     * In sync, from is the source node and to is the target node.
     */
    public record Edge(String id, Node from, Node to, EdgeType type, String label, int groupIndex) {}

    /**
     * width and height are floored at 1, so a degenerate box still reports a positive size.
     */
    public record Bounds(double minX, double minY, double maxX, double maxY) {
        public double width() { return Math.max(1.0, maxX - minX); }

        public double height() { return Math.max(1.0, maxY - minY); }

        public double centerX() { return (minX + maxX) * 0.5; }

        public double centerY() { return (minY + maxY) * 0.5; }
    }

    /**
     * Per-node state that sync reads through the saved map, keyed by node id.
     */
    public record SavedNode(double x, double y, boolean pinned, double stability) {}

    public record ComponentView(int index, double centerX, double centerY,
            double radius, int nodeCount) {}

    public record FamilyView(String key, String label, double centerX, double centerY,
            double radius, int nodeCount) {}

    /**
     * Unlike Bounds, width and height here are not floored.
     */
    public record RegionView(String key, String label,
            double minX, double minY, double maxX, double maxY, int pairCount) {
        public double width() { return maxX - minX; }

        public double height() { return maxY - minY; }

        public double centerX() { return (minX + maxX) * 0.5; }

        public double centerY() { return (minY + maxY) * 0.5; }
    }

    public record PairView(String sourceId, String targetId,
            Node source, Node target, String regionKey) {}

    /**
     * Insertion-ordered, so stepping, snapshots and nearest walk the nodes in creation order.
     */
    private final LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
    private final ArrayList<Edge> edges = new ArrayList<>();
    /**
     * Maps a node id to the edges touching it; each identity edge is listed under both of its
     * ends.
     */
    private final HashMap<String, ArrayList<Edge>> adjacency = new HashMap<>();
    private final ArrayList<RegionView> regions = new ArrayList<>();
    private final ArrayList<PairView> pairs = new ArrayList<>();
    /**
     * Both maps are keyed by the source item id, not by node id; target node ids are also derived
     * from the source item.
     */
    private final HashMap<String, Node> sourceNodes = new HashMap<>();
    private final HashMap<String, Node> targetNodesBySource = new HashMap<>();

    /**
     * Incremented by every clear and sync; new nodes copy it into bornRevision.
     */
    private long revision;
    /**
     * Id of the last node created without a usable saved position; only clear resets it to null.
     */
    private String newestNodeId;

    public Collection<Node> nodes() { return Collections.unmodifiableCollection(nodes.values()); }

    public List<Edge> edges() { return Collections.unmodifiableList(edges); }

    public List<RegionView> regionViews() { return Collections.unmodifiableList(regions); }

    public List<PairView> pairViews() { return Collections.unmodifiableList(pairs); }

    public Node node(String id) { return nodes.get(id); }

    public Node sourceNode(String itemId) { return sourceNodes.get(itemId); }

    public Node targetNodeForSource(String sourceId) {
        return targetNodesBySource.get(sourceId);
    }

    public long revision() { return revision; }

    public String newestNodeId() { return newestNodeId; }

    public int nodeCount() { return nodes.size(); }

    public int edgeCount() { return edges.size(); }

    public int componentCount() { return regions.size(); }

    /**
     * Turns each region into a circle. The radius is half the larger side, and nodeCount is twice
     * the pair count because each pair has a source and a target node. An 848 by 148 region with
     * 10 pairs gives radius 424 and 20 nodes.
     */
    public List<ComponentView> componentViews() {
        ArrayList<ComponentView> views = new ArrayList<>();
        int index = 0;
        for (RegionView region : regions) {
            views.add(new ComponentView(index++, region.centerX(), region.centerY(),
                    Math.max(region.width(), region.height()) * 0.5, region.pairCount() * 2));
        }
        return Collections.unmodifiableList(views);
    }

    public List<FamilyView> familyViews() { return List.of(); }

    /**
     * Bumps revision just as sync does, even though nothing is rebuilt.
     */
    public void clear() {
        nodes.clear();
        edges.clear();
        adjacency.clear();
        regions.clear();
        pairs.clear();
        sourceNodes.clear();
        targetNodesBySource.clear();
        newestNodeId = null;
        revision++;
    }

    /**
     * Nodes are pruned before obtainNode runs, so surviving nodes keep their current position and
     * only get a new slot. saved may be null.
     */
    public void sync(CodexData data, Collection<String> identities,
            Map<String, SavedNode> saved) {
        // Bumped first, so nodes created during this sync carry the new revision.
        revision++;

        // Duplicates are dropped and the first occurrence kept. Identities with no actsAs target
        // are skipped and get no nodes.
        LinkedHashSet<String> unique = new LinkedHashSet<>(identities);
        ArrayList<PairSpec> specs = new ArrayList<>();
        for (String source : unique) {
            String target = data.actsAs(source);
            if (target == null) continue;
            specs.add(new PairSpec(source, target, regionKey(source, target),
                    familySortKey(source)));
        }
        // Sorting by region key first makes each region's pairs contiguous, and byRegion below
        // keeps that order inside each region.
        specs.sort(Comparator.comparing(PairSpec::regionKey)
                .thenComparing(PairSpec::familySortKey)
                .thenComparing(PairSpec::source));

        // Holds the ids of both nodes of every pair. The target id comes from the source item, so
        // two sources that act as the same item still get separate target nodes.
        LinkedHashSet<String> activeNodeIds = new LinkedHashSet<>();
        for (PairSpec spec : specs) {
            activeNodeIds.add(sourceNodeId(spec.source()));
            activeNodeIds.add(targetNodeId(spec.source()));
        }
        // Drop nodes that no longer belong to any pair; everything else is rebuilt from scratch.
        nodes.keySet().removeIf(id -> !activeNodeIds.contains(id));
        sourceNodes.clear();
        targetNodesBySource.clear();
        edges.clear();
        adjacency.clear();
        regions.clear();
        pairs.clear();

        LinkedHashMap<String, ArrayList<PairSpec>> byRegion = new LinkedHashMap<>();
        for (PairSpec spec : specs) {
            byRegion.computeIfAbsent(spec.regionKey(), ignored -> new ArrayList<>()).add(spec);
        }

        ArrayList<RegionPlan> plans = new ArrayList<>();
        for (Map.Entry<String, ArrayList<PairSpec>> entry : byRegion.entrySet()) {
            int count = entry.getValue().size();
            // Columns grow with the square root of the pair count, with at least 1 and at most 12.
            // For 10 pairs, ceil(sqrt(26.5)) = 6 columns and 2 rows, so width is 28*2 + 6*132 =
            // 848 and height is 34 + 18 + 2*48 = 148. A single pair gets 2 columns, width 320 and
            // height 100.
            int columns = Math.max(1, Math.min(12, (int) Math.ceil(Math.sqrt(count * 2.65))));
            int rows = (count + columns - 1) / columns;
            double width = REGION_PAD_X * 2.0 + columns * PAIR_WIDTH;
            double height = REGION_PAD_TOP + REGION_PAD_BOTTOM + rows * PAIR_HEIGHT;
            plans.add(new RegionPlan(entry.getKey(), regionLabel(entry.getKey()),
                    entry.getValue(), columns, rows, width, height));
        }
        // Regions go tallest first, with ties broken by key, so the first region placed in each
        // row sets that row's band height.
        plans.sort(Comparator.comparingDouble(RegionPlan::height).reversed()
                .thenComparing(RegionPlan::key));

        double total = 0.0;
        double widest = 0.0;
        for (RegionPlan plan : plans) {
            total += plan.width * plan.height;
            widest = Math.max(widest, plan.width);
        }
        // The row width target is the largest of the widest region, 880, and the side of a square
        // with 1.72 times the total region area. Because it is never below the widest region,
        // every region fits in a row.
        double targetWidth = Math.max(widest, Math.max(880.0, Math.sqrt(total * 1.72)));
        double cursorX = 0.0;
        double cursorY = 0.0;
        double bandHeight = 0.0;
        for (RegionPlan plan : plans) {
            // Shelf packing: a region moves to a new row when it would overrun the target width,
            // but never while the current row is empty. The next row starts below the tallest
            // region of the current row plus REGION_GAP.
            if (cursorX > 0.0 && cursorX + plan.width > targetWidth) {
                cursorX = 0.0;
                cursorY += bandHeight + REGION_GAP;
                bandHeight = 0.0;
            }
            plan.x = cursorX;
            plan.y = cursorY;
            cursorX += plan.width + REGION_GAP;
            bandHeight = Math.max(bandHeight, plan.height);
        }

        LinkedHashSet<String> existingBeforeSync = new LinkedHashSet<>(nodes.keySet());
        for (RegionPlan plan : plans) {
            regions.add(new RegionView(plan.key(), plan.label, plan.x, plan.y,
                    plan.x + plan.width, plan.y + plan.height, plan.specs.size()));

            // Pairs fill the region grid row by row. With 6 columns, index 7 lands in column 1 of
            // row 1, and y is the vertical centre of that row.
            for (int i = 0; i < plan.specs.size(); i++) {
                PairSpec spec = plan.specs.get(i);
                int column = i % plan.columns;
                int row = i / plan.columns;
                double pairX = plan.x + REGION_PAD_X + column * PAIR_WIDTH;
                double y = plan.y + REGION_PAD_TOP + row * PAIR_HEIGHT + PAIR_HEIGHT * 0.5;
                double sourceX = pairX + SOURCE_OFFSET;
                double targetX = pairX + TARGET_OFFSET;

                // An existing node comes back unchanged, so only its slot is updated here; a new
                // node is placed from saved or at the origin.
                Node source = obtainNode(sourceNodeId(spec.source()), spec.source(),
                        spec.source(), spec.regionKey(), NodeRole.SOURCE, saved,
                        existingBeforeSync);
                Node target = obtainNode(targetNodeId(spec.source()), spec.target(),
                        spec.source(), spec.regionKey(), NodeRole.TARGET, saved,
                        existingBeforeSync);
                source.targetX = sourceX;
                source.targetY = y;
                target.targetX = targetX;
                target.targetY = y;

                sourceNodes.put(spec.source(), source);
                targetNodesBySource.put(spec.source(), target);
                pairs.add(new PairView(spec.source(), spec.target(), source, target, spec.regionKey()));

                // One identity edge per pair, from source to target, with an empty label and group
                // index -1.
                Edge identity = new Edge("identity:" + spec.source(), source, target,
                        EdgeType.IDENTITY, "", -1);
                edges.add(identity);
                adjacency.computeIfAbsent(source.id, ignored -> new ArrayList<>()).add(identity);
                adjacency.computeIfAbsent(target.id, ignored -> new ArrayList<>()).add(identity);
            }
        }

        // Nodes with invalid or far-off positions snap straight to their slot; the rest glide there in step().
        for (Node node : nodes.values()) {
            if (!Double.isFinite(node.x) || !Double.isFinite(node.y)) {
                node.x = node.targetX;
                node.y = node.targetY;
            }
            // New nodes start at the origin, so any that lie more than 900 from their slot snap
            // here, as do nodes with stale saved positions; a snap also clears velocity.
            if (Math.hypot(node.x - node.targetX, node.y - node.targetY) > 900.0) {
                node.x = node.targetX;
                node.y = node.targetY;
                node.vx = 0.0;
                node.vy = 0.0;
            }
        }
    }

    /**
     * Returns the node already stored under id and ignores the other arguments, or creates a new
     * one. A saved snapshot is used only when both coordinates are finite, and such a node starts
     * cooler, at heat 0.35. Otherwise the node starts at the origin with full heat and becomes
     * newestNodeId.
     */
    private Node obtainNode(String id, String itemId, String pairSourceId, String regionKey,
            NodeRole role, Map<String, SavedNode> saved, Set<String> existingBeforeSync) {
        Node existing = nodes.get(id);
        if (existing != null) return existing;
        Node created = new Node(id, itemId, pairSourceId, regionKey, role, humanizeItem(itemId));
        created.bornRevision = revision;
        SavedNode snapshot = saved == null ? null : saved.get(id);
        if (snapshot != null && Double.isFinite(snapshot.x()) && Double.isFinite(snapshot.y())) {
            created.x = snapshot.x();
            created.y = snapshot.y();
            // Nodes restored from a saved position are not treated as new.
            created.newborn = false;
            created.heat = 0.35;
        } else {
            created.x = 0.0;
            created.y = 0.0;
            created.heat = 1.0;
            newestNodeId = id;
        }
        nodes.put(id, created);
        return created;
    }

    /**
     * True while any node is more than 0.05 from its slot on either axis, or still has heat above
     * 0.003. step sets heat to exactly 0 once it drops below that, so a settled model returns
     * false.
     */
    public boolean hasActivity() {
        for (Node node : nodes.values()) {
            if (Math.abs(node.x - node.targetX) > 0.05
                    || Math.abs(node.y - node.targetY) > 0.05
                    || node.heat > 0.003) return true;
        }
        return false;
    }

    /**
     * dt is clamped to 0.15..1.5, and each call moves a node a fixed fraction of its remaining
     * gap: dt 1 gives blend 0.30, dt 0.15 about 0.113, dt 1.5 gives 0.41. Heat falls 18% per call,
     * so heat 1 reaches 0 after 30 calls. A node with stability 0 loses newborn on the 6th call,
     * at stability 0.21.
     */
    public void step(double dt) {
        double ticks = Math.max(0.15, Math.min(1.5, dt));
        for (Node node : nodes.values()) {
            double blend = Math.min(1.0, 0.22 * ticks + 0.08);
            node.x += (node.targetX - node.x) * blend;
            node.y += (node.targetY - node.y) * blend;
            node.vx = 0.0;
            node.vy = 0.0;
            node.heat *= 0.82;
            if (node.heat < 0.003) node.heat = 0.0;
            node.stability = Math.min(1.0, node.stability + 0.035);
            if (node.newborn && node.stability > 0.18) node.newborn = false;
        }
    }

    /**
     * Raises only the named node's heat to at least amount; an unknown id does nothing.
     */
    public void reheatAround(String id, double amount, int depth) {
        Node node = nodes.get(id);
        if (node != null) node.heat = Math.max(node.heat, amount);
    }

    /**
     * Returns the id itself plus both ends of every edge touching it, in edge order. After sync
     * each node touches exactly one identity edge, so the result is the node and its pair partner.
     */
    public Set<String> connectedNodeIds(String id) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        result.add(id);
        for (Edge edge : adjacency.getOrDefault(id, new ArrayList<>())) {
            result.add(edge.from.id);
            result.add(edge.to.id);
        }
        return result;
    }

    /**
     * A linear scan over squared distances, so radius is squared only once. Returns null when no
     * node is within radius, and because the test is <=, a later node at equal distance replaces
     * an earlier one.
     */
    public Node nearest(double x, double y, double radius) {
        Node best = null;
        double bestDistance = radius * radius;
        for (Node node : nodes.values()) {
            double dx = node.x - x;
            double dy = node.y - y;
            double distance = dx * dx + dy * dy;
            if (distance <= bestDistance) {
                best = node;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * The union of all region rectangles, padded by 18 on each side. With no regions it returns a
     * fixed 200 by 200 box centred on the origin.
     */
    public Bounds bounds() {
        if (regions.isEmpty()) return new Bounds(-100.0, -100.0, 100.0, 100.0);
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (RegionView region : regions) {
            minX = Math.min(minX, region.minX());
            minY = Math.min(minY, region.minY());
            maxX = Math.max(maxX, region.maxX());
            maxY = Math.max(maxY, region.maxY());
        }
        double pad = 18.0;
        return new Bounds(minX - pad, minY - pad, maxX + pad, maxY + pad);
    }

    /**
     * Captures each node's position and stability under its id, in node order, in the map shape
     * that sync accepts as saved.
     */
    public Map<String, SavedNode> snapshotPositions() {
        LinkedHashMap<String, SavedNode> saved = new LinkedHashMap<>();
        for (Node node : nodes.values()) {
            saved.put(node.id, new SavedNode(node.x, node.y, false, node.stability));
        }
        return saved;
    }

    /**
     * Snaps every node onto its slot with full heat and zero stability, so hasActivity stays true
     * for about 30 more step calls while the heat decays.
     */
    public void unpinAllAndReheat() {
        for (Node node : nodes.values()) {
            node.pinned = false;
            node.heat = 1.0;
            node.stability = 0.0;
            node.x = node.targetX;
            node.y = node.targetY;
        }
    }

    /**
     * Item nodes share the "s:" prefix with source nodes, so itemNodeId(x) equals sourceNodeId(x).
     */
    public static String itemNodeId(String itemId) { return sourceNodeId(itemId); }

    public static String sourceNodeId(String itemId) { return "s:" + itemId; }

    public static String targetNodeId(String itemId) { return "t:" + itemId; }

    public static String recipeNodeId(String recipeId) { return "r:" + recipeId; }

    /**
     * Drops any namespace before the first colon, splits on underscores, skips empty parts and
     * capitalises the first letter of each: "ns:oak_log" becomes "Oak Log" and "a__b" becomes "A
     * B".
     */
    public static String humanizeItem(String itemId) {
        String value = itemId;
        int separator = value.indexOf(':');
        if (separator >= 0) value = value.substring(separator + 1);
        String[] parts = value.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Tests keyword groups in order by substring against the id's path and returns the first group
     * that matches, so earlier groups win. For example, "oak_stairs" matches no tool, equipment,
     * redstone or food keyword and ends up in Building.
     */
    public static String outputCategory(String resultId) {
        String item = path(resultId);
        if (containsAny(item, "pickaxe", "axe", "shovel", "hoe", "sword", "bow",
                "crossbow", "shield", "fishing_rod", "shears", "brush",
                "flint_and_steel", "mace", "trident")) return "Tools & Combat";
        if (containsAny(item, "helmet", "chestplate", "leggings", "boots", "armor", "elytra")) {
            return "Equipment";
        }
        if (containsAny(item, "redstone", "piston", "observer", "repeater", "comparator",
                "rail", "dispenser", "dropper", "hopper", "lever", "button",
                "pressure_plate", "tripwire", "target", "daylight_detector", "crafter")) {
            return "Redstone & Machines";
        }
        if (containsAny(item, "bread", "stew", "soup", "cake", "cookie", "pie", "apple", "carrot",
                "potato", "beetroot", "melon", "mushroom", "rabbit", "beef", "pork",
                "chicken", "mutton", "fish", "salmon", "cod", "honey", "bottle")) {
            return "Food & Brewing";
        }
        if (containsAny(item, "stairs", "slab", "wall", "fence", "door", "trapdoor", "planks",
                "bricks", "block", "glass", "terracotta", "concrete", "wool", "carpet")) {
            return "Building";
        }
        if (containsAny(item, "banner", "bed", "candle", "painting", "item_frame", "pot", "sign",
                "lantern", "torch", "flower", "dye", "shulker_box")) {
            return "Decoration";
        }
        if (containsAny(item, "table", "furnace", "smoker", "blast_furnace", "anvil",
                "grindstone", "stonecutter", "loom", "barrel", "chest", "lectern",
                "bookshelf", "cauldron", "brewing_stand")) {
            return "Stations & Storage";
        }
        return "Miscellaneous";
    }

    /**
     * Colour variants share one region. Every other identity goes to the first keyword group its
     * path contains, so "quartz", which is listed under both stone and minerals, always yields
     * stone.
     */
    private static String regionKey(String identity, String outputId) {
        // All colour variants share one region; familySortKey orders them by family and colour prefix.
        if (colorFamily(identity) != null) return "colors";

        String path = path(identity);
        if (containsAny(path, "log", "wood", "planks", "stem", "hyphae", "bamboo", "sapling",
                "leaves", "fence", "door", "trapdoor", "boat", "raft", "sign")) return "wood";
        if (containsAny(path, "stone", "cobble", "deepslate", "granite", "diorite", "andesite",
                "tuff", "sandstone", "brick", "quartz", "prismarine", "blackstone",
                "basalt", "obsidian")) return "stone";
        if (containsAny(path, "iron", "gold", "copper", "diamond", "emerald", "lapis", "coal",
                "redstone", "netherite", "quartz", "amethyst", "ore", "ingot",
                "nugget", "raw_")) return "minerals";
        if (containsAny(path, "flower", "dye", "seed", "wheat", "beetroot", "carrot", "potato",
                "melon", "pumpkin", "cactus", "kelp", "vine", "mushroom", "sugar_cane",
                "bamboo")) return "plants";
        if (containsAny(path, "beef", "pork", "chicken", "mutton", "rabbit", "fish", "salmon",
                "cod", "bread", "apple", "cookie", "cake", "stew", "soup", "honey",
                "egg", "milk")) return "food";
        if (containsAny(path, "pickaxe", "axe", "shovel", "hoe", "sword", "bow", "crossbow",
                "helmet", "chestplate", "leggings", "boots", "shield", "armor",
                "rod", "shears", "brush")) return "equipment";
        if (containsAny(path, "redstone", "piston", "observer", "repeater", "comparator",
                "rail", "dispenser", "dropper", "hopper", "lever", "button",
                "pressure_plate", "tripwire", "target", "crafter")) return "redstone";
        if (containsAny(path, "table", "furnace", "chest", "barrel", "anvil", "grindstone",
                "stonecutter", "loom", "lectern", "bookshelf", "cauldron",
                "brewing_stand", "bucket", "minecart")) return "utility";
        return "misc";
    }

    private static String regionLabel(String key) {
        return switch (key) {
            case "colors" -> "Colour Families";
            case "wood" -> "Wood & Plants";
            case "stone" -> "Stone & Masonry";
            case "minerals" -> "Metals & Minerals";
            case "plants" -> "Crops, Flowers & Dyes";
            case "food" -> "Food & Brewing";
            case "equipment" -> "Tools & Equipment";
            case "redstone" -> "Redstone & Machines";
            case "utility" -> "Stations & Utility";
            default -> "Other Ingredients";
        };
    }

    /**
     * Colour items sort as family plus colour, for example "wool:light_blue", and other items sort
     * as "~" plus their path, so pairs within a region are ordered alphabetically.
     */
    private static String familySortKey(String itemId) {
        String family = colorFamily(itemId);
        return family == null ? "~" + path(itemId) : family + ":" + colorPrefix(path(itemId));
    }

    /**
     * A suffix counts only when everything before "_suffix" is exactly one colour name:
     * "light_blue_wool" gives "wool". Null ids and items with no matching suffix and colour give
     * null.
     */
    private static String colorFamily(String itemId) {
        if (itemId == null) return null;
        String item = path(itemId);
        final String[] suffixes = {
                "stained_glass_pane", "stained_glass", "concrete_powder", "glazed_terracotta",
                "shulker_box", "terracotta", "concrete", "carpet", "candle", "banner",
                "wool", "bed", "dye"
        };
        for (String suffix : suffixes) {
            if (item.endsWith("_" + suffix) && isColorPrefix(
                    item.substring(0, item.length() - suffix.length() - 1))) {
                return suffix;
            }
        }
        return null;
    }

    /**
     * Returns the first colour name the path starts with, followed by an underscore.
     */
    private static String colorPrefix(String itemPath) {
        for (String color : colorNames()) {
            if (itemPath.startsWith(color + "_")) return color;
        }
        return "";
    }

    private static boolean isColorPrefix(String prefix) {
        for (String color : colorNames()) {
            if (color.equals(prefix)) return true;
        }
        return false;
    }

    /**
     * Builds a new array on each call. "light_gray" and "gray" are both listed; the exact match in
     * isColorPrefix and the underscore check in colorPrefix keep them apart.
     */
    private static String[] colorNames() {
        return new String[] {
                "white", "light_gray", "gray", "black", "brown", "red", "orange", "yellow",
                "lime", "green", "cyan", "light_blue", "blue", "purple", "magenta", "pink"
        };
    }

    /**
     * The text after the first colon, or the whole id when there is no colon.
     */
    private static String path(String itemId) {
        int separator = itemId.indexOf(':');
        return separator >= 0 ? itemId.substring(separator + 1) : itemId;
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /**
     * The sort and grouping data for one pair, computed once per identity in sync.
     */
    private record PairSpec(String source, String target, String regionKey, String familySortKey) {}

    /**
     * Only x and y change, and sync's packing loop sets them; key() and height() serve the
     * comparator.
     */
    private static final class RegionPlan {
        final String key;
        final String label;
        final ArrayList<PairSpec> specs;
        final int columns;
        final int rows;
        final double width;
        final double height;
        double x;
        double y;

        RegionPlan(String key, String label, ArrayList<PairSpec> specs, int columns, int rows,
                double width, double height) {
            this.key = key;
            this.label = label;
            this.specs = specs;
            this.columns = columns;
            this.rows = rows;
            this.width = width;
            this.height = height;
        }

        String key() { return key; }

        double height() { return height; }
    }
}
