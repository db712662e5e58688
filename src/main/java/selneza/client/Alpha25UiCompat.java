/*
 * Builds hover tooltips for a screen object and fits its camera to a scene, reading and writing
 * the screen's fields only through reflection. It also maps recipe type strings to station item
 * ids. tooltipLines composes the name and identity lines, then hands the list to appendTreeAction.
 * appendTreeAction finds the node under the mouse by mapping node coordinates through the screen's
 * camera offset and zoom, and adds a click hint. fitScene writes those same zoom and offset fields
 * and clears fitPending, so the hover test depends on what it stored. Reflective failures in
 * tooltipLines, appendTreeAction and fitScene are caught, leaving a shorter tooltip or an
 * unchanged camera.
 */
package selneza.client;

import selneza.core.RuntimeRecipeIndex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Alpha25UiCompat {
	/**
	 * Limits on the zoom fitScene may pick: a scene much larger than the view stops shrinking at
	 * 0.34, and a tiny scene never grows past 1.18.
	 */
	private static final double FIT_MIN_ZOOM = 0.34D;
	private static final double FIT_MAX_ZOOM = 1.18D;

	private Alpha25UiCompat() {
	}

	/**
	 * With craftRequirement the "Undiscovered identity" header comes first and the acts-as and
	 * favourite lines are skipped. Otherwise the name comes first, then either "Crafting identity"
	 * for unknown ids or an arrow to the acts-as target, shown as "?" until the id is in
	 * knownIdentities. The suffix appears only above 1: amount 3 turns "minecraft:oak_planks" into
	 * "Oak Planks (3)".
	 */
	public static List<String> tooltipLines(Object screen, String id, boolean unknown, int amount, boolean craftRequirement) {
		List<String> tooltip = new ArrayList<>();
		try {
			String suffix = amount > 1 ? " (" + amount + ")" : "";
			if (craftRequirement) {
				tooltip.add("Undiscovered identity");
				tooltip.add(human(id) + suffix);
			} else {
				tooltip.add(human(id) + suffix);
				if (unknown) {
					tooltip.add("Crafting identity");
				} else {
					Object model = field(screen, "model");
					@SuppressWarnings("unchecked") Set<String> known = (Set<String>) field(screen, "knownIdentities");
					// A null model gives an empty map, so neither arrow line is added.
					@SuppressWarnings("unchecked") Map<String, String> actsAs = model == null ? Map.of() : (Map<String, String>) invoke(model, "actsAs");
					if (actsAs.containsKey(id) && known.contains(id)) {
						tooltip.add("-> " + human(actsAs.get(id)) + suffix);
					} else if (actsAs.containsKey(id)) {
						tooltip.add("-> ?");
					}
				}
				@SuppressWarnings("unchecked") Set<String> favorites = (Set<String>) field(screen, "favorites");
				if (favorites.contains(id)) {
					tooltip.add("Favourite");
				}
			}
			// Both the normal path and the fallback end here, so the click hint is still offered
			// when the identity reads above fail.
			return appendTreeAction(screen, id, unknown, tooltip);
		} catch (Throwable ignored) {
			// Appends the plain name after any lines added before the failure.
			String suffix = amount > 1 ? " (" + amount + ")" : "";
			tooltip.add(human(id) + suffix);
			return appendTreeAction(screen, id, unknown, tooltip);
		}
	}

	/**
	 * Mutates and returns the same list. It returns it untouched for a null screen or list, for
	 * unknown ids, when there is no scene, or when no node matches.
	 */
	public static List<String> appendTreeAction(Object screen, String id, boolean unknown, List<String> tooltip) {
		if (screen == null || unknown || tooltip == null) {
			return tooltip;
		}
		try {
			Object scene = field(screen, "frameScene");
			if (scene == null) {
				return tooltip;
			}
			@SuppressWarnings("unchecked") List<Object> nodes = (List<Object>) invoke(scene, "nodes");
			int mouseX = ((Number) field(screen, "frameMouseX")).intValue();
			int mouseY = ((Number) field(screen, "frameMouseY")).intValue();
			double offsetX = ((Number) field(screen, "cameraOffsetX")).doubleValue();
			double offsetY = ((Number) field(screen, "cameraOffsetY")).doubleValue();
			double zoom = ((Number) field(screen, "planZoom")).doubleValue();
			@SuppressWarnings("unchecked") Map<String, Integer> frozen = (Map<String, Integer>) field(screen, "frozenAlternativeIndex");
			@SuppressWarnings("unchecked") Set<String> expanded = (Set<String>) field(screen, "expanded");
			// The last non-recipe node under the mouse that matches the hovered id wins
			Object hovered = null;
			for (Object node : nodes) {
				if (String.valueOf(invoke(node, "kind")).endsWith("RECIPE")) {
					continue;
				}
				int x = number(node, "x");
				int y = number(node, "y");
				int width = number(node, "width");
				int height = number(node, "height");
				// Scene-to-screen mapping is offset + coordinate * zoom: offset 24, x 10 and zoom
				// 0.5 give left 29. The min/max pair and the +1 make the right and bottom edges
				// inclusive even if the edges come out swapped.
				int left = (int) Math.round(offsetX + x * zoom);
				int top = (int) Math.round(offsetY + y * zoom);
				int right = (int) Math.round(offsetX + (x + width) * zoom);
				int bottom = (int) Math.round(offsetY + (y + height) * zoom);
				if (mouseX >= Math.min(left, right) && mouseX < Math.max(left, right) + 1
						&& mouseY >= Math.min(top, bottom) && mouseY < Math.max(top, bottom) + 1) {
					String candidateId = String.valueOf(invoke(node, "id"));
					String candidateConceptual = String.valueOf(invoke(node, "conceptual"));
					// A null id accepts any node under the cursor; otherwise the id may match
					// either the node's shown id or its conceptual id.
					if (id == null || id.equals(candidateId) || id.equals(candidateConceptual)) {
						hovered = node;
					}
				}
			}
			if (hovered == null) {
				return tooltip;
			}
			String path = String.valueOf(invoke(hovered, "path"));
			boolean expandedNode = bool(hovered, "expanded") || expanded.contains(path);
			int alternatives = number(hovered, "alternativeCount");
			boolean craftable = bool(hovered, "craftable");
			String action = null;
			// An expanded node offers hide first. A frozen path offers expand, a cycling node with
			// several alternatives offers pause, and a single craftable node offers expand; a node
			// that meets none of these gets no hint.
			if (expandedNode) {
				action = "Click to hide";
			} else if (frozen.containsKey(path)) {
				action = "Click to expand";
			} else if (alternatives > 1) {
				action = "Click to pause";
			} else if (craftable) {
				action = "Click to expand";
			}
			// Keeps the hint from being added twice when the list already holds it.
			if (action != null && !tooltip.contains(action)) {
				tooltip.add(action);
			}
		} catch (Throwable ignored) {
		}
		return tooltip;
	}

	/**
	 * Fits the bounds inside margins of 24 px at the sides and bottom and 88 px at the top, then
	 * centres them. On a 400x300 screen with bounds 0..200 by 0..100, the view is 352x188 and
	 * fitZoom is min(316/200, 158/100) = 1.58, clamped to 1.18. That gives offsetX = 24 + (352 -
	 * 236) / 2 = 82 and offsetY = 88 + (188 - 118) / 2 = 123.
	 */
	public static void fitScene(Object screen, Object scene) {
		try {
			Object bounds = invoke(scene, "bounds");
			int minX = number(bounds, "minX");
			int minY = number(bounds, "minY");
			int maxX = number(bounds, "maxX");
			int maxY = number(bounds, "maxY");
			int width = ((Number) field(screen, "width")).intValue();
			int height = ((Number) field(screen, "height")).intValue();
			double side = 24.0D;
			double top = 88.0D;
			double right = width - side;
			double bottom = height - side;
			// Floors of 120 and 100 keep the view size positive on very small screens.
			double viewWidth = Math.max(120.0D, right - side);
			double viewHeight = Math.max(100.0D, bottom - top);
			double contentWidth = Math.max(1.0D, maxX - minX);
			double contentHeight = Math.max(1.0D, maxY - minY);
			// The 36 and 30 subtracted here leave inner padding around the content.
			double fitZoom = Math.min((viewWidth - 36.0D) / contentWidth, (viewHeight - 30.0D) / contentHeight);
			double zoom = Math.max(FIT_MIN_ZOOM, Math.min(FIT_MAX_ZOOM, fitZoom));
			setField(screen, "planZoom", zoom);
			setField(screen, "cameraOffsetX", side + (viewWidth - contentWidth * zoom) / 2.0D - minX * zoom);
			setField(screen, "cameraOffsetY", top + (viewHeight - contentHeight * zoom) / 2.0D - minY * zoom);
			setField(screen, "fitPending", false);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Checks run in order and the first substring match wins. A null recipe, a null type or no
	 * match gives the crafting table; "minecraft:campfire_cooking" gives the campfire.
	 */
	public static String stationIcon(RuntimeRecipeIndex.Recipe recipe) {
		if (recipe == null || recipe.type() == null) {
			return "minecraft:crafting_table";
		}
		String type = recipe.type();
		if (type.contains("smoking") || type.contains("smoker")) return "minecraft:smoker";
		if (type.contains("blasting") || type.contains("blast_furnace")) return "minecraft:blast_furnace";
		if (type.contains("smelting")) return "minecraft:furnace";
		if (type.contains("stonecutting") || type.contains("stonecutter")) return "minecraft:stonecutter";
		if (type.contains("smithing")) return "minecraft:smithing_table";
		if (type.contains("cartography")) return "minecraft:cartography_table";
		if (type.contains("farmland")) return "minecraft:farmland";
		if (type.contains("grindstone")) return "minecraft:grindstone";
		if (type.contains("fletching")) return "minecraft:fletching_table";
		if (type.contains("campfire")) return "minecraft:campfire";
		return "minecraft:crafting_table";
	}

	/**
	 * Drops everything up to the first colon, splits on underscores, skips empty parts and
	 * title-cases each word: "minecraft:OAK_planks" becomes "Oak Planks". Null or blank input
	 * gives "Unknown".
	 */
	private static String human(String identifier) {
		if (identifier == null || identifier.isBlank()) return "Unknown";
		String path = identifier.contains(":") ? identifier.substring(identifier.indexOf(':') + 1) : identifier;
		StringBuilder builder = new StringBuilder();
		for (String part : path.split("_")) {
			if (part.isEmpty()) continue;
			if (!builder.isEmpty()) builder.append(' ');
			builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase(Locale.ROOT));
		}
		return builder.toString();
	}

	private static int number(Object target, String method) throws ReflectiveOperationException {
		return ((Number) invoke(target, method)).intValue();
	}

	private static boolean bool(Object target, String method) throws ReflectiveOperationException {
		return (Boolean) invoke(target, method);
	}

	/**
	 * getDeclaredMethod sees only methods declared on the target's own class, not inherited ones;
	 * setAccessible lets non-public methods be called.
	 */
	private static Object invoke(Object target, String name) throws ReflectiveOperationException {
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}

	// Walks up the class hierarchy until the field is found
	private static Object field(Object target, String name) throws ReflectiveOperationException {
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

	/**
	 * Searches superclasses the same way as field, unboxing into double and boolean fields via
	 * their primitive setters. It throws NoSuchFieldException when no class in the chain declares
	 * the name.
	 */
	private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
		Class<?> owner = target.getClass();
		while (owner != null) {
			try {
				Field field = owner.getDeclaredField(name);
				field.setAccessible(true);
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
