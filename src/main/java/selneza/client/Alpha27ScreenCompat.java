package selneza.client;

import selneza.core.DatapackGenerator262;

import java.lang.reflect.Field;

/** Opens and closes the codex screen through reflective calls on the client. */
public final class Alpha27ScreenCompat {
	private static CodexScreen saved;

	private Alpha27ScreenCompat() {}

	public static void onEndTick(Object minecraft, Object keyMapping) {
		try {
			// Drains every queued key press, and each press toggles the screen: it closes the
			// codex if the codex is showing, otherwise it opens it.
			while (Boolean.TRUE.equals(invoke(keyMapping, "consumeClick"))) {
				Object gui = field(minecraft, "gui");
				Object current = invoke(gui, "screen");
				if (current instanceof CodexScreen screen) {
					close(screen);
					continue;
				}
				long seed = resolveSeed(minecraft);
				// The saved screen is reused only while its seed matches the current world. An
				// unreadable seed reads as Long.MIN_VALUE, which normally forces a new screen.
				if (saved == null || readSeed(saved) != seed) {
					saved = new CodexScreen(seed);
				}
				invoke(gui, "setScreen", screenClass(), saved);
			}
		} catch (Throwable ignored) {
			// The compatibility entry point is a hook; it must never destabilize the client.
		}
	}

	/** Remember the given screen and clear it from the client if it is the one currently shown. */
	public static void close(CodexScreen screen) {
		// The instance is stored before the client is touched, so the next open restores this same
		// screen even if clearing it fails.
		saved = screen;
		try {
			Object minecraft = Class.forName("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null);
			Object gui = field(minecraft, "gui");
			// The screen is cleared only when this instance is the one shown, so closing a stale
			// instance never dismisses another screen.
			if (invoke(gui, "screen") == screen) invoke(gui, "setScreen", screenClass(), null);
		} catch (Throwable ignored) {
			// Closing is best effort.
		}
	}

	/** Restore the search box text and, in browse mode, focus it. */
	public static void afterInit(CodexScreen screen) {
		try {
			Object search = field(screen, "search");
			String query = String.valueOf(field(screen, "query"));
			// String.valueOf turns a null query into "null", and that is mapped back to empty
			// text.
			invoke(search, "setValue", String.class, "null".equals(query) ? "" : query);
			// The mode is matched by the suffix of its string form, not by type.
			if (String.valueOf(field(screen, "mode")).endsWith("BROWSE")) focusSearch(screen);
		} catch (Throwable ignored) {
			// Best effort; missing fields or methods are ignored.
		}
	}

	/** Give the search box keyboard focus. */
	public static void focusSearch(CodexScreen screen) {
		try {
			Object search = field(screen, "search");
			Class<?> listener = Class.forName("net.minecraft.client.gui.components.events.GuiEventListener");
			invoke(screen, "setFocused", listener, search);
			invoke(search, "setFocused", boolean.class, true);
			try {
				invoke(search, "moveCursorToEnd", boolean.class, false);
			} catch (Throwable ignored) {
				// Moving the cursor is optional; focus is the essential behavior.
			}
		} catch (Throwable ignored) {
			// Best effort; focusing is skipped when unavailable.
		}
	}

	private static long resolveSeed(Object minecraft) {
		try {
			Object server = invoke(minecraft, "getSingleplayerServer");
			if (server != null) return DatapackGenerator262.resolveSeed(server);
		} catch (Throwable ignored) {
			// Use the process-wide fallback below.
		}
		// Without a singleplayer server, the seed of the last generated result is used, or 0 when
		// nothing has been generated.
		DatapackGenerator262.Result last = DatapackGenerator262.lastGenerated();
		return last == null ? 0L : last.seed();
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

	private static Object invoke(Object target, String name) throws ReflectiveOperationException {
		// getMethod finds only public methods, including inherited ones.
		return target.getClass().getMethod(name).invoke(target);
	}
	private static Object invoke(Object target, String name, Class<?> type, Object arg) throws ReflectiveOperationException {
		return target.getClass().getMethod(name, type).invoke(target, arg);
	}
	private static Object field(Object target, String name) throws ReflectiveOperationException {
		Class<?> type = target.getClass();
		// getDeclaredField sees only one class's own fields, so the search walks up the
		// superclasses until one declares the name.
		while (type != null) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException ignored) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}
}
