/*
 * Reads and writes a per-seed, per-fingerprint save file of key=value lines holding explorer
 * state: discovered and seen ids, graph node positions, two camera views, view mode, search text
 * and scroll positions. load parses each line on its own and skips damaged ones, then discards the
 * whole file for an empty State when its format, seed or fingerprint do not match the caller's.
 * save writes the same keys to a temporary sibling file and moves it over the target. Ids and free
 * text go through URL-safe unpadded Base64, so '=', ',' and '|' cannot appear inside them.
 */
package selneza.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CodexPersistence {
    /**
     * load accepts files of format 1 or this value; format 1 files get their seen ids filled in
     * from discoveries.
     */
    private static final int FORMAT_VERSION = 2;
    /**
     * Used only in the seedFileName prefix, independent of the format number written inside the
     * file.
     */
    private static final int FILE_NAME_VERSION = 1;
    /**
     * Without padding and with the URL-safe alphabet, encoded values contain no '=' that could
     * confuse the key split.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

    private CodexPersistence() {}

    public static State load(Path file, long seed, String fingerprint) {
        // A missing path or a directory yields a fresh state for the requested seed and
        // fingerprint.
        if (!Files.isRegularFile(file)) return State.empty(seed, fingerprint);
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // Sentinel value: a file without a seed line passes the check below only if the
            // caller's seed is exactly Long.MIN_VALUE.
            long savedSeed = Long.MIN_VALUE;
            String savedFingerprint = "";
            double cameraX = 0, cameraY = 0, zoom = 1;
            boolean paused = false;
            Set<String> discoveries = new LinkedHashSet<>();
            Set<String> seenItems = new LinkedHashSet<>();
            Map<String, GraphModel.SavedNode> nodes = new LinkedHashMap<>();
            String viewMode = "browse";
            String query = "";
            String selectedTarget = "";
            int routeIndex = 0;
            int browserScroll = 0;
            double planX = 0, planY = 0, planZoom = 1;
            // Stays -1 when no format line exists, which makes the file fail the acceptance check
            // after parsing.
            int fileFormat = -1;

            for (String line : lines) {
                // Also skips the '#' header line that save writes.
                if (line.isBlank() || line.startsWith("#")) continue;
                int equals = line.indexOf('=');
                if (equals < 0) continue;
                String key = line.substring(0, equals);
                String value = line.substring(equals + 1);
                try {
                    switch (key) {
                        case "format" -> fileFormat = Integer.parseInt(value);
                        case "seed" -> savedSeed = Long.parseLong(value);
                        case "fingerprint" -> savedFingerprint = value;
                        case "camera" -> {
                            // The -1 limit keeps trailing empties, so "1,2," still has three parts
                            // and parseDouble("") throws, dropping the line.
                            String[] parts = value.split(",", -1);
                            if (parts.length == 3) {
                                cameraX = finite(Double.parseDouble(parts[0]), 0);
                                cameraY = finite(Double.parseDouble(parts[1]), 0);
                                // Parts are assigned in order, so a bad zoom leaves the
                                // already-parsed X and Y in place; zoom NaN becomes 1, 9.0 becomes
                                // 4.0, 0.01 becomes 0.08.
                                zoom = clamp(finite(Double.parseDouble(parts[2]), 1), 0.08, 4.0);
                            }
                        }
                        case "planCamera" -> {
                            String[] parts = value.split(",", -1);
                            if (parts.length == 3) {
                                planX = finite(Double.parseDouble(parts[0]), 0);
                                planY = finite(Double.parseDouble(parts[1]), 0);
                                // The plan view uses a higher zoom floor, 0.12, than the main
                                // camera.
                                planZoom = clamp(finite(Double.parseDouble(parts[2]), 1), 0.12, 4.0);
                            }
                        }
                        case "physicsPaused" -> paused = Boolean.parseBoolean(value);
                        // Any value other than exactly "plan" falls back to "browse".
                        case "view" -> viewMode = value.equals("plan") ? "plan" : "browse";
                        case "query" -> query = decode(value);
                        case "selectedTarget" -> selectedTarget = decode(value);
                        // Negative stored values become 0; a non-number throws and keeps the
                        // earlier value.
                        case "routeIndex" -> routeIndex = Math.max(0, Integer.parseInt(value));
                        case "browserScroll" -> browserScroll = Math.max(0, Integer.parseInt(value));
                        case "discovery" -> {
                            String decoded = decode(value);
                            // Duplicates collapse in the set and the first occurrence keeps its
                            // position.
                            if (!decoded.isBlank()) discoveries.add(decoded);
                        }
                        case "seen" -> {
                            String decoded = decode(value);
                            if (!decoded.isBlank()) seenItems.add(decoded);
                        }
                        case "node" -> {
                            // encodedId | x | y | pinned | stability
                            String[] parts = value.split("\\|", -1);
                            // Five or more parts are accepted, so extra trailing fields are
                            // ignored.
                            if (parts.length >= 5) {
                                String id = decode(parts[0]);
                                double x = finite(Double.parseDouble(parts[1]), 0);
                                double y = finite(Double.parseDouble(parts[2]), 0);
                                boolean pinned = Boolean.parseBoolean(parts[3]);
                                // Stability is forced into 0..1, e.g. 1.7 becomes 1 and NaN
                                // becomes 0.
                                double stability = clamp(finite(Double.parseDouble(parts[4]), 0), 0, 1);
                                // A later line with the same id replaces the values but keeps the
                                // first insertion position in the LinkedHashMap.
                                if (!id.isBlank()) nodes.put(id, new GraphModel.SavedNode(x, y, pinned, stability));
                            }
                        }
                        default -> { }
                    }
                } catch (RuntimeException ignored) {
                    // A damaged line is skipped; the rest of the file still loads.
                }
            }

            // Checked only after the whole file is parsed, so any mismatch throws away every
            // parsed value.
            if ((fileFormat != 1 && fileFormat != FORMAT_VERSION) || savedSeed != seed || !fingerprint.equals(savedFingerprint)) {
                return State.empty(seed, fingerprint);
            }
            // Format 1 files are loaded as if every discovery had also been seen.
            if (fileFormat == 1) seenItems.addAll(discoveries);
            return new State(
                    seed,
                    fingerprint,
                    discoveries,
                    seenItems,
                    nodes,
                    cameraX,
                    cameraY,
                    zoom,
                    paused,
                    viewMode,
                    query,
                    selectedTarget,
                    routeIndex,
                    browserScroll,
                    planX,
                    planY,
                    planZoom
            );
        } catch (Throwable t) {
            // Any failure, including unreadable or badly encoded files, falls back to an empty
            // state instead of propagating.
            System.err.println("[SelneZaCodex] persistence load failed, starting clean: " + t);
            return State.empty(seed, fingerprint);
        }
    }

    public static void save(Path file, State state) throws IOException {
        Files.createDirectories(file.getParent());
        // Capacity covers one line per discovery and seen id plus the fixed lines; node lines are
        // not counted and just grow the list.
        List<String> lines = new ArrayList<>(state.discoveries.size() + state.seenItems.size() + 24);
        lines.add("# Identity Swap Crafting Compass");
        lines.add("format=" + FORMAT_VERSION);
        lines.add("seed=" + state.seed);
        lines.add("fingerprint=" + state.fingerprint);
        // Locale.ROOT keeps '.' as the decimal separator so load's comma split and parseDouble
        // work; values are rounded to six decimals on each save.
        lines.add(String.format(Locale.ROOT, "camera=%.6f,%.6f,%.6f", state.cameraX, state.cameraY, state.zoom));
        lines.add(String.format(Locale.ROOT, "planCamera=%.6f,%.6f,%.6f", state.planX, state.planY, state.planZoom));
        lines.add("physicsPaused=" + state.physicsPaused);
        // Normalised the same way load reads it back.
        lines.add("view=" + (state.viewMode.equals("plan") ? "plan" : "browse"));
        lines.add("query=" + encode(state.query));
        lines.add("selectedTarget=" + encode(state.selectedTarget));
        // Clamped like load does, so negative values never reach the file.
        lines.add("routeIndex=" + Math.max(0, state.routeIndex));
        lines.add("browserScroll=" + Math.max(0, state.browserScroll));
        for (String id : state.discoveries) lines.add("discovery=" + encode(id));
        for (String id : state.seenItems) lines.add("seen=" + encode(id));
        for (Map.Entry<String, GraphModel.SavedNode> entry : state.nodes.entrySet()) {
            GraphModel.SavedNode node = entry.getValue();
            // pinned prints as "true" or "false", which load reads back with parseBoolean.
            lines.add(String.format(Locale.ROOT, "node=%s|%.6f|%.6f|%s|%.6f",
                    encode(entry.getKey()), node.x(), node.y(), node.pinned(), node.stability()));
        }

        // Written in the same directory as the target so the move below can be a rename.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, lines, StandardCharsets.UTF_8);
        try {
            // With an atomic move, a reader sees either the old file or the complete new one; the
            // fallback replaces without that guarantee.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String seedFileName(long seed, String fingerprint) {
        // Seed 255 with fingerprint "abc" gives "v1-00000000000000ff-abc.dat"; seed -1 prints as
        // ffffffffffffffff.
        return String.format(Locale.ROOT, "v%d-%016x-%s.dat", FILE_NAME_VERSION, seed, fingerprint);
    }

    private static String encode(String value) {
        // Null and empty both encode to "", and decode maps "" back to "", so both round-trip as
        // empty.
        if (value == null || value.isEmpty()) return "";
        return ENCODER.encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        if (value == null || value.isEmpty()) return "";
        // Invalid Base64 throws IllegalArgumentException, which load's per-line catch turns into a
        // skipped line.
        return new String(DECODER.decode(value), StandardCharsets.UTF_8);
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record State(
            long seed,
            String fingerprint,
            Set<String> discoveries,
            Set<String> seenItems,
            Map<String, GraphModel.SavedNode> nodes,
            double cameraX,
            double cameraY,
            double zoom,
            boolean physicsPaused,
            String viewMode,
            String query,
            String selectedTarget,
            int routeIndex,
            int browserScroll,
            double planX,
            double planY,
            double planZoom
    ) {
        /**
         * Copies the collections into new Linked ones, so a State built from Set.of or Map.of
         * still exposes mutable, ordered collections, and normalises null text to "".
         */
        public State {
            discoveries = new LinkedHashSet<>(discoveries);
            seenItems = new LinkedHashSet<>(seenItems);
            nodes = new LinkedHashMap<>(nodes);
            viewMode = viewMode != null && viewMode.equals("plan") ? "plan" : "browse";
            query = query == null ? "" : query;
            selectedTarget = selectedTarget == null ? "" : selectedTarget;
        }

        /**
         * Same defaults load starts from before parsing any line.
         */
        static State empty(long seed, String fingerprint) {
            return new State(seed, fingerprint, Set.of(), Set.of(), Map.of(), 0, 0, 1, false,
                    "browse", "", "", 0, 0, 0, 0, 1);
        }
    }
}
