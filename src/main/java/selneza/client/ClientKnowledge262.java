/*
 * Tracks, per world seed and recipe model fingerprint, which item ids the local player has seen,
 * which of them count as known because the model maps them to a conceptual item, and which the
 * player marked as favourites. initialize switches context by saving the old sets and loading the
 * new ones from a properties file. refresh then rescans the inventory on a timer and saves when
 * anything was added. Every public method is synchronized on the class, because the sets, the
 * model and the timers are shared static state. refresh does nothing until initialize has supplied
 * a non-null model.
 */
package selneza.client;

import selneza.SelneZa;
import selneza.core.Reflection;
import selneza.core.RuntimeRecipeIndex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ClientKnowledge262 {
	/**
	 * Throttles for unforced refreshes: the inventory is rescanned at most every 250 ms and the
	 * recipe book at most every 2000 ms.
	 */
	private static final long INVENTORY_SCAN_INTERVAL_MS = 250L;
	private static final long RECIPE_SCAN_INTERVAL_MS = 2000L;
	/**
	 * How long a discovery's banner text stays valid; discover adds it to the current time to set
	 * latestDiscoveryUntil.
	 */
	private static final long DISCOVERY_BANNER_MS = 5000L;
	/**
	 * Insertion-ordered sets of registry ids. discover adds to KNOWN only ids that are keys of the
	 * model's actsAs map, SEEN gets every non-empty inventory item, and FAVORITES gets ids the
	 * player toggled on.
	 */
	private static final LinkedHashSet<String> KNOWN = new LinkedHashSet<>();
	private static final LinkedHashSet<String> SEEN = new LinkedHashSet<>();
	private static final LinkedHashSet<String> FAVORITES = new LinkedHashSet<>();
	/**
	 * Long.MIN_VALUE with an empty fingerprint marks that no context is loaded, so the first
	 * initialize with a real seed or fingerprint takes the context-change path.
	 */
	private static long seed = Long.MIN_VALUE;
	private static String fingerprint = "";
	private static RuntimeRecipeIndex.Model model;
	private static Path persistencePath;
	/**
	 * Grows on every context switch, scan change and favourite toggle, so callers can detect
	 * updates by comparing values.
	 */
	private static long revision;
	private static long lastInventoryScan;
	private static long lastRecipeScan;
	private static String latestDiscovery;
	private static long latestDiscoveryUntil;
	/**
	 * Built once by emptyContextMap; it stays null while construction fails, so construction is
	 * retried on the next call.
	 */
	private static Object emptyContextMap;

	private ClientKnowledge262() {}

	public static synchronized void initialize(long worldSeed, RuntimeRecipeIndex.Model runtimeModel) {
		if (runtimeModel == null) return;
		// A new seed or a different fingerprint starts a fresh context; the same pair only swaps
		// in the newer model object and keeps the sets.
		boolean contextChanged = seed != worldSeed || !Objects.equals(fingerprint, runtimeModel.fingerprint());
		if (contextChanged) {
			// Saves before clearing, while persistencePath still names the old context's file; on
			// the first call the path is null and nothing is written.
			saveQuietly();
			KNOWN.clear();
			SEEN.clear();
			FAVORITES.clear();
			seed = worldSeed;
			fingerprint = runtimeModel.fingerprint();
			model = runtimeModel;
			persistencePath = resolvePersistencePath(seed, fingerprint);
			loadQuietly();
			revision++;
			// Zeroed timestamps also make the next unforced refresh scan at once.
			lastInventoryScan = 0L;
			lastRecipeScan = 0L;
			SelneZa.LOGGER.info("[YBS-KNOWLEDGE] initialized seed={} fingerprint={} known={} seen={} favourites={} path={}", seed, fingerprint, KNOWN.size(), SEEN.size(), FAVORITES.size(), persistencePath);
		} else {
			model = runtimeModel;
		}
		// Both branches end with a forced scan, so the current inventory is reflected right away.
		refresh(true);
	}

	public static synchronized boolean refresh(boolean force) {
		if (model == null) return false;
		long now = System.currentTimeMillis();
		boolean changed = false;
		// Example: with lastInventoryScan at 1000, a refresh at 1200 skips the inventory because
		// 200 < 250; one at 1250 scans it.
		if (force || now - lastInventoryScan >= INVENTORY_SCAN_INTERVAL_MS) {
			lastInventoryScan = now;
			changed |= scanInventory();
		}
		if (force || now - lastRecipeScan >= RECIPE_SCAN_INTERVAL_MS) {
			lastRecipeScan = now;
			changed |= scanRecipeBook();
		}
		// The file is only rewritten when a scan added something, so quiet ticks do no disk
		// writes.
		if (changed) {
			revision++;
			saveQuietly();
		}
		return changed;
	}

	public static synchronized long revision() { return revision; }

	/**
	 * Computed from KNOWN and the current model on every call; isKnown uses the same expansion, so
	 * the two agree.
	 */
	public static synchronized Set<String> known() {
		return KnowledgeCompat.expand(KNOWN, model);
	}

	/**
	 * Immutable copies let callers iterate without holding the class lock and keep them from
	 * changing the shared sets.
	 */
	public static synchronized Set<String> seen() { return Set.copyOf(SEEN); }
	public static synchronized Set<String> favorites() { return Set.copyOf(FAVORITES); }
	public static synchronized boolean isKnown(String physicalId) {
		return KnowledgeCompat.expand(KNOWN, model).contains(physicalId);
	}
	public static synchronized boolean isFavorite(String physicalId) {
		return physicalId != null && FAVORITES.contains(physicalId);
	}

	/** Client-only preference; does not change knowledge. */
	public static synchronized boolean toggleFavorite(String physicalId) {
		// Null or blank ids never reach the set and report false, the same result as turning a
		// favourite off.
		if (physicalId == null || physicalId.isBlank()) return false;
		boolean added;
		// A successful remove means the id was a favourite, so the toggle turns it off; the return
		// value is the new state.
		if (FAVORITES.remove(physicalId)) added = false;
		else {
			FAVORITES.add(physicalId);
			added = true;
		}
		// Favourite changes are saved at once rather than waiting for a scan.
		revision++;
		saveQuietly();
		return added;
	}

	/** Discovery banners are disabled; always returns null. */
	public static synchronized String latestDiscovery() {
		return null;
	}

	private static boolean scanInventory() {
		Object player = minecraftPlayer();
		if (player == null) return false;
		try {
			Object inventory = Reflection.invoke(player, "getInventory");
			if (inventory == null) return false;
			boolean changed = false;
			// The slot count is clamped to 0..512, so a negative or huge size cannot drive the
			// loop; a non-Number result scans no slots.
			int size = Reflection.invoke(inventory, "getContainerSize") instanceof Number n ? Math.max(0, Math.min(512, n.intValue())) : 0;
			for (int slot = 0; slot < size; slot++) {
				if (!(Reflection.invoke(inventory, "getItem", slot) instanceof ItemStack stack) || stack.isEmpty()) continue;
				String id = itemId(stack);
				if (id == null) continue;
				// Every item counts as seen, but only ids the model maps in actsAs become known.
				changed |= SEEN.add(id);
				if (model.actsAs().containsKey(id)) changed |= discover(id, "inventory");
			}
			return changed;
		} catch (Throwable t) {
			SelneZa.LOGGER.debug("[YBS-KNOWLEDGE] inventory scan skipped: {}", t.toString());
			return false;
		}
	}

	private static boolean scanRecipeBook() {
		// Recipe book scanning is disabled.
		return false;
	}

	private static boolean discover(String physicalId, String source) {
		// A repeat discovery returns false, so only the first one logs and sets the banner text.
		if (!KNOWN.add(physicalId)) return false;
		String conceptual = model.actsAs().get(physicalId);
		latestDiscovery = human(physicalId) + " acts as " + human(conceptual);
		latestDiscoveryUntil = System.currentTimeMillis() + DISCOVERY_BANNER_MS;
		SelneZa.LOGGER.info("[YBS-DISCOVERY] physical={} conceptual={} source={} known={}", physicalId, conceptual, source, KNOWN.size());
		return true;
	}

	private static Object minecraftPlayer() {
		try {
			Object client = Minecraft.getInstance();
			if (client == null) return null;
			for (Field field : Reflection.allFields(client.getClass())) {
				// Accepts a field named player or typed LocalPlayer and returns the first non-null
				// one; before a player exists this yields null and scans do nothing.
				if (!field.getName().equals("player") && !field.getType().getName().equals("net.minecraft.client.player.LocalPlayer")) continue;
				field.setAccessible(true);
				Object value = field.get(client);
				if (value != null) return value;
			}
		} catch (Throwable ignored) {
			// No player available yet.
		}
		return null;
	}

	private static String itemId(ItemStack stack) {
		try {
			if (!(Reflection.invoke(stack, "getItem") instanceof Item item)) return null;
			Identifier id = BuiltInRegistries.ITEM.getKey(item);
			return id == null ? null : id.toString();
		} catch (Throwable t) {
			return null;
		}
	}

	private static Object emptyContextMap() {
		if (emptyContextMap != null) return emptyContextMap;
		try {
			Class<?> type = Class.forName("net.minecraft.util.context.ContextMap");
			Constructor<?> constructor = type.getDeclaredConstructor(Map.class);
			constructor.setAccessible(true);
			emptyContextMap = constructor.newInstance(Map.of());
			return emptyContextMap;
		} catch (Throwable t) {
			SelneZa.LOGGER.debug("[YBS-KNOWLEDGE] could not create empty recipe context: {}", t.toString());
			return null;
		}
	}

	/**
	 * Tries each one-argument method of that name; an IllegalArgumentException from invoke means
	 * the argument did not fit, so the next overload is tried, while other exceptions propagate.
	 */
	private static Object invokeOneArg(Object target, String name, Object arg) throws Exception {
		for (Method method : Reflection.allMethods(target.getClass())) {
			if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
			try {
				method.setAccessible(true);
				return method.invoke(target, arg);
			} catch (IllegalArgumentException ignored) {
				// Argument does not fit this overload; try the next one.
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "#" + name + "/1");
	}

	private static Path resolvePersistencePath(long worldSeed, String modelFingerprint) {
		// The working directory is the root when no Minecraft game directory can be read.
		Path root = Path.of(System.getProperty("user.dir", "."));
		try {
			Minecraft client = Minecraft.getInstance();
			if (client != null) {
				Object server = Reflection.invoke(client, "getSingleplayerServer");
				if (server != null) {
					Class<?> levelResource = Class.forName("net.minecraft.world.level.storage.LevelResource");
					Object rootResource = levelResource.getField("ROOT").get(null);
					// In singleplayer the file lives in the world's data folder under a fixed
					// name, so seed and fingerprint are not in the name and are checked on load
					// instead.
					if (Reflection.invoke(server, "getWorldPath", rootResource) instanceof Path world) {
						return world.resolve("data").resolve("yellowbedsticks-client-knowledge.properties");
					}
				}
				for (Field field : Reflection.allFields(client.getClass())) {
					if (!field.getName().equals("gameDirectory")) continue;
					field.setAccessible(true);
					Object value = field.get(client);
					if (value instanceof File file) root = file.toPath();
					else if (value instanceof Path path) root = path;
					// The search stops at the first gameDirectory field even if its value is
					// neither a File nor a Path.
					break;
				}
			}
		} catch (Throwable ignored) {
			// Preserve CWD fallback when Minecraft classes or fields are unavailable.
		}
		// Example: fingerprint "a/b c" becomes "a_b_c"; null or blank becomes "unknown".
		String safeFingerprint = modelFingerprint == null || modelFingerprint.isBlank() ? "unknown" : modelFingerprint.replaceAll("[^a-zA-Z0-9._-]", "_");
		return root.resolve("config").resolve("yellowbedsticks").resolve("knowledge-" + worldSeed + "-" + safeFingerprint + ".properties");
	}

	private static void loadQuietly() {
		if (persistencePath == null || !Files.isRegularFile(persistencePath)) return;
		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(persistencePath)) {
			properties.load(input);
			String expectedFingerprint = properties.getProperty("fingerprint", "");
			// A file written for another fingerprint is ignored entirely and the sets stay empty,
			// which matters for the fixed singleplayer file name.
			if (!Objects.equals(expectedFingerprint, fingerprint)) return;
			readSet(properties, "known", KNOWN);
			readSet(properties, "seen", SEEN);
			readSet(properties, "favorite", FAVORITES);
		} catch (Throwable t) {
			SelneZa.LOGGER.warn("[YBS-KNOWLEDGE] could not load {}: {}", persistencePath, t.toString());
		}
	}

	private static void saveQuietly() {
		if (persistencePath == null) return;
		Properties properties = new Properties();
		properties.setProperty("version", "1");
		properties.setProperty("seed", Long.toString(seed));
		properties.setProperty("fingerprint", fingerprint == null ? "" : fingerprint);
		writeSet(properties, "known", KNOWN);
		writeSet(properties, "seen", SEEN);
		writeSet(properties, "favorite", FAVORITES);
		try {
			Files.createDirectories(persistencePath.getParent());
			// Writing a sibling .tmp file and moving it over the target leaves the previous file
			// intact if the write fails; a plain replace is used where atomic moves are
			// unsupported.
			Path temporary = persistencePath.resolveSibling(persistencePath.getFileName() + ".tmp");
			try (OutputStream output = Files.newOutputStream(temporary)) {
				properties.store(output, "YellowBedSticks client knowledge");
			}
			try {
				Files.move(temporary, persistencePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException atomicUnavailable) {
				Files.move(temporary, persistencePath, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Throwable t) {
			SelneZa.LOGGER.warn("[YBS-KNOWLEDGE] could not save {}: {}", persistencePath, t.toString());
		}
	}

	private static void readSet(Properties properties, String key, Set<String> target) {
		int count;
		// A missing or non-numeric count reads as zero, at most 10000 entries are read, and
		// missing or blank entries are skipped.
		try { count = Integer.parseInt(properties.getProperty(key + ".count", "0")); }
		catch (NumberFormatException invalid) { count = 0; }
		for (int i = 0, max = Math.max(0, Math.min(10000, count)); i < max; i++) {
			String value = properties.getProperty(key + "." + i);
			if (value != null && !value.isBlank()) target.add(value);
		}
	}

	/**
	 * Example: key seen with {b, a} writes seen.count=2, seen.0=a, seen.1=b; sorting keeps the
	 * file stable whatever the insertion order.
	 */
	private static void writeSet(Properties properties, String key, Collection<String> values) {
		List<String> sorted = new ArrayList<>(values);
		Collections.sort(sorted);
		properties.setProperty(key + ".count", Integer.toString(sorted.size()));
		for (int i = 0; i < sorted.size(); i++) properties.setProperty(key + "." + i, sorted.get(i));
	}

	/**
	 * Drops the namespace, turns underscores into spaces and capitalises the first letter and each
	 * letter after a space: "minecraft:oak_log" gives "Oak Log".
	 */
	private static String human(String identifier) {
		if (identifier == null) return "Unknown";
		int separator = identifier.indexOf(':');
		String path = separator >= 0 ? identifier.substring(separator + 1) : identifier;
		StringBuilder text = new StringBuilder();
		boolean upper = true;
		for (char c : path.replace('_', ' ').toCharArray()) {
			text.append(upper ? Character.toUpperCase(c) : c);
			upper = c == ' ';
		}
		return text.toString();
	}
}
