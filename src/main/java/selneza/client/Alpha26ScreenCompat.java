/*
 * Opens and closes a cached CodexScreen from a key mapping at each client tick end, reusing the
 * instance until the world seed changes. onEndTick drains every queued click. If a CodexScreen is
 * showing, it goes through close, which stores it in the static saved slot; otherwise a seed is
 * resolved and the saved screen is shown, or first replaced. afterInit copies the stored query
 * back into the search box after the screen initialises. Method calls go through public reflective
 * lookups, fields are read up the class hierarchy, and failures are ignored.
 */
package selneza.client;

import selneza.core.DatapackGenerator262;

import java.lang.reflect.Field;

public final class Alpha26ScreenCompat {
	/**
	 * A single static slot holding the last screen opened or closed, shared by every call.
	 */
	private static CodexScreen saved;

	private Alpha26ScreenCompat() {
	}

	public static void onEndTick(Object client, Object keyMapping) {
		try {
			// Each queued click toggles once, so two clicks in the same tick open and then close
			// the screen.
			while ((Boolean) invoke(keyMapping, "consumeClick")) {
				Object gui = field(client, "gui");
				Object current = invoke(gui, "screen");
				if (current instanceof CodexScreen) {
					close((CodexScreen) current);
				} else {
					long worldSeed = resolveSeed(client);
					// Reuse the saved screen unless the world seed changed
					if (saved == null || readSeed(saved) != worldSeed) {
						saved = new CodexScreen(worldSeed);
					}
					invoke(gui, "setScreen", screenClass(), saved);
				}
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Stores the screen even when it isn't showing. The gui's screen is cleared only when it is
	 * this exact instance, so another open screen is left alone.
	 */
	public static void close(CodexScreen screen) {
		saved = screen;
		try {
			Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
			Object client = minecraft.getMethod("getInstance").invoke(null);
			Object gui = field(client, "gui");
			if (invoke(gui, "screen") == screen) {
				invoke(gui, "setScreen", screenClass(), null);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * String.valueOf turns a null query into "null", which is mapped to empty text. Only BROWSE
	 * mode focuses the box.
	 */
	public static void afterInit(CodexScreen screen) {
		try {
			Object mode = field(screen, "mode");
			Object box = field(screen, "search");
			String query = String.valueOf(field(screen, "query"));
			invoke(box, "setValue", String.class, "null".equals(query) ? "" : query);
			if (String.valueOf(mode).endsWith("BROWSE")) {
				invoke(box, "setFocused", boolean.class, true);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Prefers the singleplayer server's seed, falls back to the last generated datapack's seed,
	 * and uses 0 when neither exists.
	 */
	private static long resolveSeed(Object client) {
		try {
			Object server = invoke(client, "getSingleplayerServer");
			if (server != null) {
				return DatapackGenerator262.resolveSeed(server);
			}
		} catch (Throwable ignored) {
		}
		DatapackGenerator262.Result generated = DatapackGenerator262.lastGenerated();
		return generated == null ? 0L : generated.seed();
	}

	private static long readSeed(CodexScreen screen) {
		try {
			return ((Number) field(screen, "seed")).longValue();
		} catch (Throwable ignored) {
			return Long.MIN_VALUE;
		}
	}

	private static Class<?> screenClass() throws ClassNotFoundException {
		return Class.forName("net.minecraft.client.gui.screens.Screen");
	}

	/**
	 * getMethod finds only public methods but includes inherited ones.
	 */
	private static Object invoke(Object target, String method) throws ReflectiveOperationException {
		return target.getClass().getMethod(method).invoke(target);
	}

	private static Object invoke(Object target, String method, Class<?> type, Object value) throws ReflectiveOperationException {
		return target.getClass().getMethod(method, type).invoke(target, value);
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
}
