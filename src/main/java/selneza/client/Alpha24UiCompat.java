/*
 * Reads and writes private state of a diagram screen and its scene through reflection. fitScene
 * sets zoom and camera offset so the scene's bounds fill a padded screen area. appendTreeAction
 * replaces the hovered node's tooltip with its name, its mapped name and a click hint. stationIcon
 * maps recipe type strings to an item id. Accessors are looked up on the object's own class, and
 * fields up the superclass chain. Both reflective public methods swallow failures: one leaves the
 * screen partly updated, the other returns the caller's lines.
 */
package selneza.client;

import selneza.core.RuntimeRecipeIndex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reflection-based helpers for diagram screen internals. */
public final class Alpha24UiCompat {
    private Alpha24UiCompat() {
    }

    /**
     * Fits the bounds into the area from (20, 78) to (width - 20, height - 24), with at least 100
     * by 80 of room. Example: bounds 0..400 by 0..200 on a 440 by 302 screen give an area of 400
     * by 200. That yields zoom min(1, 1) = 1 and offsets 220 - 200 = 20 and 178 - 100 = 78.
     */
    public static void fitScene(Object screen, Object scene) {
        try {
            Object bounds = invoke(scene, "bounds");
            double minX = number(bounds, "minX");
            double minY = number(bounds, "minY");
            double maxX = number(bounds, "maxX");
            double maxY = number(bounds, "maxY");
            // Spans below 1 are raised to 1, so an empty or single-point scene never divides by
            // zero.
            double sceneWidth = Math.max(1.0, maxX - minX);
            double sceneHeight = Math.max(1.0, maxY - minY);

            int screenWidth = ((Number) field(screen, "width")).intValue();
            int screenHeight = ((Number) field(screen, "height")).intValue();
            double left = 20.0;
            double top = 78.0;
            double right = Math.max(left + 100.0, screenWidth - 20.0);
            double bottom = Math.max(top + 80.0, screenHeight - 24.0);

            // The smaller ratio makes both dimensions fit. The clamp then keeps zoom within 0.18
            // to 1.45, so a huge scene can still overflow the area and a tiny one is not enlarged
            // past 1.45.
            double zoom = Math.min((right - left) / sceneWidth, (bottom - top) / sceneHeight);
            zoom = clamp(zoom, 0.18, 1.45);
            double sceneCenterX = (minX + maxX) * 0.5;
            double sceneCenterY = (minY + maxY) * 0.5;
            double screenCenterX = (left + right) * 0.5;
            double screenCenterY = (top + bottom) * 0.5;

            // Fields are written in this order, so a failure midway leaves the earlier ones
            // already changed.
            setField(screen, "planZoom", zoom);
            // The offsets put the scene centre on the area centre under screen = offset + scene *
            // zoom.
            setField(screen, "cameraOffsetX", screenCenterX - sceneCenterX * zoom);
            setField(screen, "cameraOffsetY", screenCenterY - sceneCenterY * zoom);
            setField(screen, "fitPending", Boolean.FALSE);
            // fitReason is set in its own try, so a screen without that field still counts as
            // fitted.
            try {
                setField(screen, "fitReason", "none");
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
            // Reflection failures are ignored; the camera is left as far as it was updated.
        }
    }

    /**
     * Returns the given lines unchanged when the screen is null, the tooltip is hidden, lines is
     * null, there is no frame scene, no eligible node is hovered, the hovered node is unknown, or
     * reflection fails. Otherwise it returns a new list of one to three lines.
     */
    public static List<String> appendTreeAction(Object screen, String selectedId, boolean hidden, List<String> lines) {
        if (screen == null || hidden || lines == null) {
            return lines;
        }
        try {
            Object scene = field(screen, "frameScene");
            if (scene == null) {
                return lines;
            }

            @SuppressWarnings("unchecked")
            List<Object> nodes = (List<Object>) invoke(scene, "nodes");
            int mouseX = ((Number) field(screen, "frameMouseX")).intValue();
            int mouseY = ((Number) field(screen, "frameMouseY")).intValue();
            double cameraX = ((Number) field(screen, "cameraOffsetX")).doubleValue();
            double cameraY = ((Number) field(screen, "cameraOffsetY")).doubleValue();
            double zoom = ((Number) field(screen, "planZoom")).doubleValue();
            Map<?, ?> frozenAlternatives = (Map<?, ?>) field(screen, "frozenAlternativeIndex");
            Set<?> expanded = (Set<?>) field(screen, "expanded");

            Object hovered = null;
            // Recipe nodes are skipped. Among the remaining nodes under the mouse, the last one in
            // list order wins, if it matches selectedId by id or conceptual id, or if selectedId
            // is null.
            for (Object node : nodes) {
                String kind = String.valueOf(invoke(node, "kind"));
                if (kind.endsWith("RECIPE")) {
                    continue;
                }
                int localX = intNumber(node, "x");
                int localY = intNumber(node, "y");
                int localWidth = intNumber(node, "width");
                int localHeight = intNumber(node, "height");
                // Projects the node rectangle with the mapping fitScene sets up. Min and max
                // accept either corner order, and the + 1 makes the right and bottom edges
                // inclusive. Example: camera 20, zoom 0.5, x 40 and width 20 give 40 to 50, so
                // mouse x 40 through 50 hits.
                int screenX1 = (int) Math.round(cameraX + localX * zoom);
                int screenY1 = (int) Math.round(cameraY + localY * zoom);
                int screenX2 = (int) Math.round(cameraX + (localX + localWidth) * zoom);
                int screenY2 = (int) Math.round(cameraY + (localY + localHeight) * zoom);
                if (mouseX >= Math.min(screenX1, screenX2) && mouseX < Math.max(screenX1, screenX2) + 1
                        && mouseY >= Math.min(screenY1, screenY2) && mouseY < Math.max(screenY1, screenY2) + 1) {
                    String id = String.valueOf(invoke(node, "id"));
                    String conceptual = String.valueOf(invoke(node, "conceptual"));
                    if (selectedId != null && !selectedId.equals(id) && !selectedId.equals(conceptual)) {
                        continue;
                    }
                    hovered = node;
                }
            }
            if (hovered == null || bool(hovered, "unknown")) {
                return lines;
            }
            String id = String.valueOf(invoke(hovered, "id"));
            String conceptual = String.valueOf(invoke(hovered, "conceptual"));
            // Counts below 1 are treated as 1, so quantitySuffix shows a number only for 2 or
            // more.
            int count = Math.max(1, intNumber(hovered, "count"));
            boolean mapped = bool(hovered, "mapped");
            String pathKey = String.valueOf(invoke(hovered, "path"));
            // A node counts as expanded if it reports so itself or if its path key is in the
            // screen's expanded set.
            boolean isExpanded = bool(hovered, "expanded") || expanded.contains(pathKey);
            int alternativeCount = intNumber(hovered, "alternativeCount");
            boolean craftable = bool(hovered, "craftable");

            List<String> rebuilt = new ArrayList<>(3);
            rebuilt.add(GraphModel.humanizeItem(id) + quantitySuffix(count));
            // conceptual comes from String.valueOf and is never null here, so the mapped line
            // depends only on mapped being true and the conceptual id differing from id.
            if (mapped && conceptual != null && !conceptual.equals(id)) {
                rebuilt.add("-> " + GraphModel.humanizeItem(conceptual) + quantitySuffix(count));
            }
            // Hint priority: expanded gives hide, a frozen alternative gives expand, more than one
            // alternative gives pause, and craftable gives expand. Otherwise no hint line is
            // added.
            if (isExpanded) {
                rebuilt.add("Click to hide");
            } else if (frozenAlternatives.containsKey(pathKey)) {
                rebuilt.add("Click to expand");
            } else if (alternativeCount > 1) {
                rebuilt.add("Click to pause");
            } else if (craftable) {
                rebuilt.add("Click to expand");
            }
            return rebuilt;
        } catch (Throwable ignored) {
            // Fall back to the existing tooltip lines if reflection fails.
            return lines;
        }
    }

    /** Maps a recipe type to the item id used as its station icon. */
    public static String stationIcon(RuntimeRecipeIndex.Recipe recipe) {
        if (recipe == null || recipe.type() == null) {
            return "minecraft:crafting_table";
        }
        // Substring checks run in this order and the first match wins. A type matching none falls
        // back to the crafting table, as does a null recipe or type.
        String type = recipe.type();
        if (type.contains("smoking") || type.contains("smoker")) {
            return "minecraft:smoker";
        }
        if (type.contains("blasting") || type.contains("blast_furnace")) {
            return "minecraft:blast_furnace";
        }
        if (type.contains("smelting")) {
            return "minecraft:furnace";
        }
        if (type.contains("stonecutting") || type.contains("stonecutter")) {
            return "minecraft:stonecutter";
        }
        if (type.contains("smithing")) {
            return "minecraft:smithing_table";
        }
        if (type.contains("cartography")) {
            return "minecraft:cartography_table";
        }
        if (type.contains("farmland")) {
            return "minecraft:farmland";
        }
        if (type.contains("grindstone")) {
            return "minecraft:grindstone";
        }
        if (type.contains("fletching")) {
            return "minecraft:fletching_table";
        }
        if (type.contains("campfire")) {
            return "minecraft:campfire";
        }
        return "minecraft:crafting_table";
    }

    /**
     * A count of 3 gives " (3)"; a count of 1 or less gives an empty suffix.
     */
    private static String quantitySuffix(int count) {
        return count > 1 ? " (" + count + ")" : "";
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int intNumber(Object target, String accessor) throws ReflectiveOperationException {
        return ((Number) invoke(target, accessor)).intValue();
    }

    private static double number(Object target, String accessor) throws ReflectiveOperationException {
        return ((Number) invoke(target, accessor)).doubleValue();
    }

    private static boolean bool(Object target, String accessor) throws ReflectiveOperationException {
        return (Boolean) invoke(target, accessor);
    }

    private static Object invoke(Object target, String accessor) throws ReflectiveOperationException {
        // Only zero-argument methods declared directly on the runtime class are found; inherited
        // accessors are not.
        Method method = target.getClass().getDeclaredMethod(accessor);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        // Searches the class and then each superclass for the field, and throws
        // NoSuchFieldException if none declares it.
        Class<?> owner = target.getClass();
        while (owner != null) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                owner = owner.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Class<?> owner = target.getClass();
        while (owner != null) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                // Primitive double and boolean fields use their typed setters, with any Number
                // converted to double first. Other fields take the value as given.
                if (field.getType() == double.class) {
                    field.setDouble(target, ((Number) value).doubleValue());
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(target, (Boolean) value);
                } else {
                    field.set(target, value);
                }
                return;
            } catch (NoSuchFieldException ignored) {
                owner = owner.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
