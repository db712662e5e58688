/*
 * Chooses which alternative of a recipe ingredient to show, builds hover tooltips and fits the
 * camera, all by reading and writing screen fields reflectively. chooseIngredient drops
 * undiscovered physical identities, then takes its index from a frozen index, a resumed cycle or a
 * clock-driven cycle offset by a path hash. tooltipLines finds the hovered node once through
 * hoveredNode and passes it to appendTreeAction, so the name, acts-as line and click hint describe
 * the same node. fitScene writes the zoom and offsets that hoveredNode reads.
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

public final class Alpha26UiCompat {
	private static final double FIT_MIN_ZOOM = 0.28D;
	private static final double FIT_MAX_ZOOM = 1.25D;
	/**
	 * Each alternative stays on screen for 1500 ms; at now = 4500 the clock slot is 3.
	 */
	private static final long CYCLE_MILLIS = 1500L;

	/**
	 * index and size refer to the filtered usable list; unknown marks a placeholder choice rather
	 * than a real pick.
	 */
	public record ChoiceData(String id, int index, int size, boolean unknown, String conceptual) {
	}

	private Alpha26UiCompat() {
	}

	/**
	 * Physical choices come first and the conceptual list is used only when there are none. With
	 * neither, a barrier placeholder is returned. On any reflective failure the first unfiltered
	 * choice is shown.
	 */
	public static ChoiceData chooseIngredient(Object screen, RuntimeRecipeIndex.Ingredient ingredient, String path, String seedPath) {
		List<String> conceptualChoices = ingredient.conceptual();
		String defaultConceptual = conceptualChoices.isEmpty() ? "minecraft:barrier" : conceptualChoices.getFirst();
		List<String> choices = ingredient.physical().isEmpty() ? conceptualChoices : ingredient.physical();
		if (choices.isEmpty()) {
			return new ChoiceData("minecraft:barrier", 0, 1, true, defaultConceptual);
		}
		try {
			RuntimeRecipeIndex.Model model = (RuntimeRecipeIndex.Model) field(screen, "model");
			Map<String, String> actsAs = model.actsAs();
			@SuppressWarnings("unchecked") Set<String> known = (Set<String>) field(screen, "knownIdentities");
			List<String> usable = new ArrayList<>();
			// Choices taken from the conceptual list are not filtered by discovery.
			if (ingredient.physical().isEmpty()) {
				usable.addAll(choices);
			} else {
				// Skip identities the player has not discovered yet
				for (String id : choices) {
					if (!actsAs.containsKey(id) || known.contains(id)) {
						usable.add(id);
					}
				}
				// When every physical option is undiscovered, the default conceptual id is shown
				// as unknown.
				if (usable.isEmpty()) {
					return new ChoiceData(defaultConceptual, 0, 1, true, defaultConceptual);
				}
			}
			int size = usable.size();
			@SuppressWarnings("unchecked") Map<String, Integer> frozen = (Map<String, Integer>) field(screen, "frozenAlternativeIndex");
			@SuppressWarnings("unchecked") Map<String, Integer> resumeIndex = (Map<String, Integer>) field(screen, "resumeAlternativeIndex");
			@SuppressWarnings("unchecked") Map<String, Long> resumeStart = (Map<String, Long>) field(screen, "resumeAlternativeStartMillis");
			long now = ((Number) field(screen, "frameNowMillis")).longValue();
			Integer frozenIndex = frozen.get(path);
			int index;
			// A frozen index wins, then a resumed cycle, then the plain clock cycle. floorMod
			// keeps any stored index inside 0..size-1.
			if (frozenIndex != null) {
				index = Math.floorMod(frozenIndex, size);
			} else if (resumeIndex.containsKey(path) && resumeStart.containsKey(path)) {
				// Clamping at 0 keeps the cycle from stepping backwards if the start time is later
				// than now. With resume index 1, start 1000, now 4200 and size 3, the elapsed 3200
				// ms adds 2 steps, giving (1 + 2) mod 3 = 0.
				long elapsed = Math.max(0L, now - resumeStart.get(path));
				index = Math.floorMod(resumeIndex.get(path) + (int) Math.floorDiv(elapsed, CYCLE_MILLIS), size);
			} else {
				// The seedPath hash shifts where in the shared cycle each path starts. With now
				// 3000 the clock slot is 2; a hash mod 3 of 1 makes slot 3 and index 0.
				int slot = (int) Math.floorDiv(now, CYCLE_MILLIS) + Math.floorMod(seedPath.hashCode(), Math.max(1, size));
				index = Math.floorMod(slot, size);
			}
			String displayed = usable.get(index);
			// Falls back to the default when the shown id has no acts-as entry or maps outside the
			// ingredient's conceptual list.
			String conceptual = actsAs.getOrDefault(displayed, defaultConceptual);
			if (!conceptualChoices.isEmpty() && !conceptualChoices.contains(conceptual)) {
				conceptual = defaultConceptual;
			}
			return new ChoiceData(displayed, index, size, false, conceptual);
		} catch (Throwable ignored) {
			String displayed = choices.getFirst();
			return new ChoiceData(displayed, 0, choices.size(), false, defaultConceptual);
		}
	}

	/**
	 * Ids and conceptual ids come from the hovered node when one matches, and from the passed id
	 * otherwise. The suffix rule is the same as the name line: amount 2 adds " (2)".
	 */
	public static List<String> tooltipLines(Object screen, String id, boolean unknown, int amount, boolean craftRequirement) {
		List<String> tooltip = new ArrayList<>();
		String suffix = amount > 1 ? " (" + amount + ")" : "";
		try {
			Object node = hoveredNode(screen, id);
			String itemId = node == null ? id : String.valueOf(invoke(node, "id"));
			String conceptual = node == null ? null : String.valueOf(invoke(node, "conceptual"));
			if (craftRequirement) {
				tooltip.add("Undiscovered identity");
				tooltip.add(human(itemId) + suffix);
				return appendTreeAction(screen, node, unknown, tooltip);
			}
			tooltip.add(human(itemId) + suffix);
			if (!unknown) {
				// String.valueOf of a null conceptual gives "null", so that text counts as missing
				// and the acts-as map is consulted.
				if (conceptual == null || conceptual.isBlank() || "null".equals(conceptual)) {
					Object model = field(screen, "model");
					@SuppressWarnings("unchecked") Map<String, String> actsAs = model == null
							? Map.of()
							: (Map<String, String>) invoke(model, "actsAs");
					conceptual = actsAs.get(itemId);
				}
				// A shuffled item keeps what it acts as hidden until its identity is known
				RuntimeRecipeIndex.Model shuffle = (RuntimeRecipeIndex.Model) field(screen, "model");
				@SuppressWarnings("unchecked") Set<String> known = (Set<String>) field(screen, "knownIdentities");
				// This check runs after the lookup above, so an undiscovered shuffled id never
				// shows an arrow even if the node carried a conceptual id.
				if (shuffle != null && shuffle.actsAs().containsKey(itemId) && !known.contains(itemId)) {
					conceptual = null;
				}
				if (conceptual != null && !conceptual.isBlank()) {
					tooltip.add("-> " + human(conceptual) + suffix);
				}
			}
			@SuppressWarnings("unchecked") Set<String> favorites = (Set<String>) field(screen, "favorites");
			if (favorites.contains(itemId)) {
				tooltip.add("Favourite");
			}
			return appendTreeAction(screen, node, unknown, tooltip);
		} catch (Throwable ignored) {
			tooltip.add(human(id) + suffix);
			return appendTreeAction(screen, null, unknown, tooltip);
		}
	}

	// Returns the last non-recipe node under the mouse that matches the given id, or null
	private static Object hoveredNode(Object screen, String id) throws ReflectiveOperationException {
		Object scene = field(screen, "frameScene");
		if (scene == null) {
			return null;
		}
		@SuppressWarnings("unchecked") List<Object> nodes = (List<Object>) invoke(scene, "nodes");
		int mouseX = ((Number) field(screen, "frameMouseX")).intValue();
		int mouseY = ((Number) field(screen, "frameMouseY")).intValue();
		double offsetX = ((Number) field(screen, "cameraOffsetX")).doubleValue();
		double offsetY = ((Number) field(screen, "cameraOffsetY")).doubleValue();
		double zoom = ((Number) field(screen, "planZoom")).doubleValue();
		Object hovered = null;
		for (Object node : nodes) {
			if (String.valueOf(invoke(node, "kind")).endsWith("RECIPE")) {
				continue;
			}
			int x = number(node, "x");
			int y = number(node, "y");
			int width = number(node, "width");
			int height = number(node, "height");
			int left = (int) Math.round(offsetX + x * zoom);
			int top = (int) Math.round(offsetY + y * zoom);
			int right = (int) Math.round(offsetX + (x + width) * zoom);
			int bottom = (int) Math.round(offsetY + (y + height) * zoom);
			if (mouseX >= Math.min(left, right) && mouseX < Math.max(left, right) + 1
					&& mouseY >= Math.min(top, bottom) && mouseY < Math.max(top, bottom) + 1) {
				String nodeId = String.valueOf(invoke(node, "id"));
				String nodeConceptual = String.valueOf(invoke(node, "conceptual"));
				if (id == null || id.equals(nodeId) || id.equals(nodeConceptual)) {
					hovered = node;
				}
			}
		}
		return hovered;
	}

	private static List<String> appendTreeAction(Object screen, Object node, boolean unknown,
			List<String> tooltip) {
		// A null node, meaning nothing matched under the cursor, adds no hint.
		if (screen == null || unknown || tooltip == null || node == null) {
			return tooltip;
		}
		try {
			String path = String.valueOf(invoke(node, "path"));
			@SuppressWarnings("unchecked") Map<String, Integer> frozen = (Map<String, Integer>) field(screen, "frozenAlternativeIndex");
			@SuppressWarnings("unchecked") Set<String> expanded = (Set<String>) field(screen, "expanded");
			boolean expandedNode = bool(node, "expanded") || expanded.contains(path);
			int alternatives = number(node, "alternativeCount");
			boolean craftable = bool(node, "craftable");
			String action = null;
			// An expanded node offers hide first. A frozen path offers expand, several
			// alternatives offer pause, and a single craftable node offers expand.
			if (expandedNode) {
				action = "Click to hide";
			} else if (frozen.containsKey(path)) {
				action = "Click to expand";
			} else if (alternatives > 1) {
				action = "Click to pause";
			} else if (craftable) {
				action = "Click to expand";
			}
			if (action != null && !tooltip.contains(action)) {
				tooltip.add(action);
			}
		} catch (Throwable ignored) {
		}
		return tooltip;
	}

	/**
	 * Centres the midpoint of the bounds in a view with 20 px margins at the sides, 78 at the top
	 * and 24 at the bottom. On a 400x300 screen with bounds 0..200 by 0..100, the view is 360x198
	 * and fitZoom is min(1.8, 1.98) = 1.8, clamped to 1.25. That gives offsetX = 200 - 100 * 1.25
	 * = 75 and offsetY = 177 - 50 * 1.25 = 114.5.
	 */
	public static void fitScene(Object screen, Object scene) {
		try {
			Object bounds = invoke(scene, "bounds");
			double minX = decimal(bounds, "minX");
			double minY = decimal(bounds, "minY");
			double maxX = decimal(bounds, "maxX");
			double maxY = decimal(bounds, "maxY");
			double width = Math.max(1.0D, maxX - minX);
			double height = Math.max(1.0D, maxY - minY);
			int screenWidth = ((Number) field(screen, "width")).intValue();
			int screenHeight = ((Number) field(screen, "height")).intValue();
			double left = 20.0D;
			double top = 78.0D;
			// Floors keep the view at least 100 wide and 80 tall on very small screens.
			double right = Math.max(left + 100.0D, screenWidth - 20.0D);
			double bottom = Math.max(top + 80.0D, screenHeight - 24.0D);
			double viewWidth = right - left;
			double viewHeight = bottom - top;
			double fitZoom = Math.min(viewWidth / width, viewHeight / height);
			double zoom = clamp(fitZoom, FIT_MIN_ZOOM, FIT_MAX_ZOOM);
			double centerX = (minX + maxX) * 0.5D;
			double centerY = (minY + maxY) * 0.5D;
			setField(screen, "planZoom", zoom);
			setField(screen, "cameraOffsetX", (left + right) * 0.5D - centerX * zoom);
			setField(screen, "cameraOffsetY", (top + bottom) * 0.5D - centerY * zoom);
			setField(screen, "fitPending", false);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Cuts at the first colon and title-cases each underscore-separated word, so
	 * "minecraft:red_NETHER_bricks" becomes "Red Nether Bricks". Null or blank input gives
	 * "Unknown".
	 */
	private static String human(String value) {
		if (value == null || value.isBlank()) {
			return "Unknown";
		}
		String path = value.contains(":") ? value.substring(value.indexOf(':') + 1) : value;
		StringBuilder builder = new StringBuilder();
		for (String part : path.split("_")) {
			if (part.isEmpty()) {
				continue;
			}
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(Character.toUpperCase(part.charAt(0)));
			builder.append(part.substring(1).toLowerCase(Locale.ROOT));
		}
		return builder.toString();
	}

	private static int number(Object target, String method) throws ReflectiveOperationException {
		return ((Number) invoke(target, method)).intValue();
	}

	private static double decimal(Object target, String method) throws ReflectiveOperationException {
		return ((Number) invoke(target, method)).doubleValue();
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private static boolean bool(Object target, String method) throws ReflectiveOperationException {
		return (Boolean) invoke(target, method);
	}

	/**
	 * getDeclaredMethod finds only methods declared on the target's own class.
	 */
	private static Object invoke(Object target, String method) throws ReflectiveOperationException {
		Method reflected = target.getClass().getDeclaredMethod(method);
		reflected.setAccessible(true);
		return reflected.invoke(target);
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
	 * Walks up the superclasses, writing primitive double and boolean fields through their typed
	 * setters. It throws NoSuchFieldException when no class declares the name.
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
