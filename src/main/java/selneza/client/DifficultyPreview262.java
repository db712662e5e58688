/*
 * Adds a seed difficulty readout under the seed box of the Create World screen's World tab.
 * register hooks screen init; each matching screen gets a State, and a post-draw callback calls
 * draw every frame. draw reads the seed text by reflection, and when the trimmed text changes,
 * schedule cancels the earlier task and queues a delayed analysis on a two-thread daemon pool. A
 * task writes its phrase and colour into volatile fields only if no newer edit has come in, and
 * the next frame draws them. The reflection helpers search class hierarchies by name and fall back
 * to null or defaults when nothing matches.
 */
package selneza.client;

import selneza.SelneZa;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class DifficultyPreview262 {
    /**
     * Delay before analysis starts; each new edit cancels the queued task, so only a seed left
     * unchanged for 275 ms is analysed.
     */
    private static final long DEBOUNCE_MS = 275L;
    private static final Map<Screen, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Daemon threads do not keep the JVM alive; remove-on-cancel drops cancelled tasks from the
     * queue instead of leaving them until their delay expires.
     */
    private static final ScheduledThreadPoolExecutor WORKER = new ScheduledThreadPoolExecutor(2, new DaemonFactory());
    static { WORKER.setRemoveOnCancelPolicy(true); }

    private DifficultyPreview262() {}

    public static void register() {
        try {
            ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
                // The runtime class name is matched by suffix; other screens get no State and no
                // callback.
                if (!screen.getClass().getName().endsWith("CreateWorldScreen")) return;
                State state = new State(screen);
                STATES.put(screen, state);
                // Any draw failure is logged once per screen, because loggedFailure is set, and is
                // then swallowed on later frames.
                ScreenEvents.afterExtract(screen).register((s, extractor, mouseX, mouseY, tickDelta) -> {
                    try { state.draw(extractor); }
                    catch (Throwable t) { if (!state.loggedFailure) { state.loggedFailure = true; SelneZa.LOGGER.warn("Create World difficulty preview draw failed", t); } }
                });
            });
            SelneZa.LOGGER.info("Create World async World-tab difficulty preview registered");
        } catch (Throwable t) {
            SelneZa.LOGGER.warn("Create World difficulty preview unavailable", t);
        }
    }

    private static final class State {
        private final Screen screen;
        /**
         * Each schedule call increments this; a task applies its result only if the counter still
         * equals the value it took.
         */
        private final AtomicInteger generation = new AtomicInteger();
        private volatile Future<?> pending;
        /**
         * Starts as null, so the first draw always schedules, even for an empty seed.
         */
        private volatile String lastText;
        private volatile String phrase = "Enter a seed to analyze.";
        private volatile int color = 0xFF9FA7B4;
        private volatile boolean loggedFailure;
        private State(Screen screen) { this.screen = screen; }

        private void draw(GuiGraphicsExtractor extractor) throws Exception {
            Object tab = currentWorldTab(screen);
            if (tab == null) return;
            Object seedEdit = namedField(tab, "seedEdit");
            // Visibility defaults to true when neither the getter nor the field is found.
            if (seedEdit == null || !booleanValue(seedEdit, "isVisible", "visible", true)) return;
            String raw = textOf(seedEdit).trim();
            // The text is compared after trimming, so added leading or trailing spaces do not
            // trigger a new analysis.
            if (!Objects.equals(raw, lastText)) { lastText = raw; schedule(raw); }
            // The first screen field whose value's class is named Font is used.
            Font font = (Font) findByTypeSimpleName(screen, "Font");
            if (font == null) return;
            int sw = intField(screen, "width", extractor.guiWidth());
            int sh = intField(screen, "height", extractor.guiHeight());
            int seedY = widgetInt(seedEdit, "getY", "y", 160);
            int seedH = widgetInt(seedEdit, "getHeight", "height", 20);
            int cx = sw / 2;
            // Example: seedY 160 and seedH 20 give 312; with sh 360, min(268, 312) picks 268,
            // which keeps both lines at least 92 px above the bottom.
            int y = Math.min(sh - 92, seedY + seedH + 132);
            extractor.centeredText(font, "YellowBedSticks", cx, y, 0xFFA09BB0);
            extractor.centeredText(font, phrase, cx, y + 15, color);
        }

        private void schedule(String raw) {
            int mine = generation.incrementAndGet();
            Future<?> old = pending;
            // cancel(true) may interrupt a task that is already running; the guard inside the task
            // still discards stale results.
            if (old != null) old.cancel(true);
            // An empty seed restores the prompt and queues nothing.
            if (raw.isEmpty()) { phrase = "Enter a seed to analyze."; color = 0xFF9FA7B4; pending = null; return; }
            phrase = "Analyzing recipes..."; color = 0xFFA09BB0;
            long seed = parseMinecraftSeed(raw);
            pending = WORKER.schedule(() -> {
                try {
                    // The OR sets the alpha byte, so the engine's colour is drawn fully opaque.
                    String computed = DifficultyV5Engine.phrase(seed); int computedColor = 0xFF000000 | DifficultyV5Engine.color(seed);
                    // Both the generation and the text must still match; otherwise a newer edit
                    // owns the fields.
                    if (generation.get() == mine && Objects.equals(lastText, raw)) { phrase = computed; color = computedColor; }
                } catch (Throwable t) { if (generation.get() == mine && Objects.equals(lastText, raw)) { phrase = "Difficulty preview unavailable"; color = 0xFFFF7777; } SelneZa.LOGGER.debug("Async difficulty preview failed for seed {}", seed, t); }
            }, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object currentWorldTab(Object screen) {
        // Returns the tab only when its class's simple name is WorldTab; any reflection error
        // gives null.
        try { Object tabManager = namedField(screen, "tabManager"); if (tabManager == null) return null; Object current = invokeNoArgs(tabManager, "getCurrentTab"); if (current != null && current.getClass().getSimpleName().equals("WorldTab")) return current; } catch (Throwable ignored) {}
        return null;
    }

    private static String textOf(Object editBox) { return invokeNoArgs(editBox, "getValue", "getText") instanceof String s ? s : ""; }
    /**
     * Numeric text is used as is, so "-5" gives -5; any other text, including numbers too large
     * for a long, uses String.hashCode, so "abc" gives 96354.
     */
    private static long parseMinecraftSeed(String raw) { try { return Long.parseLong(raw); } catch (NumberFormatException ignored) { return raw.hashCode(); } }
    private static int widgetInt(Object o, String getter, String field, int fallback) { if (invokeNoArgs(o, getter) instanceof Number n) return n.intValue(); return intField(o, field, fallback); }
    private static boolean booleanValue(Object o, String getter, String field, boolean fallback) { if (invokeNoArgs(o, getter) instanceof Boolean b) return b; try { return namedField(o, field) instanceof Boolean b ? b : fallback; } catch (Throwable ignored) { return fallback; } }

    private static Object invokeNoArgs(Object target, String... names) {
        if (target == null) return null;
        // Names are tried in order, and each one is looked up from the runtime class upward. An
        // exception thrown by the invoked method also moves the search to the superclass, and null
        // means either not found or a null result.
        for (String name : names) { Class<?> type = target.getClass(); while (type != null) { try { Method m = type.getDeclaredMethod(name); m.setAccessible(true); return m.invoke(target); } catch (ReflectiveOperationException ignored) { type = type.getSuperclass(); } } }
        return null;
    }

    private static Object namedField(Object target, String name) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        // The nearest declaration wins, so a subclass field hides a superclass field with the same
        // name.
        while (type != null) { try { Field f = type.getDeclaredField(name); f.setAccessible(true); return f.get(target); } catch (ReflectiveOperationException ignored) { type = type.getSuperclass(); } }
        return null;
    }

    /**
     * A missing or non-numeric field gives the fallback.
     */
    private static int intField(Object target, String name, int fallback) { return namedField(target, name) instanceof Number n ? n.intValue() : fallback; }

    // Returns the first direct field value (across the class hierarchy) whose runtime class has the given simple name.
    private static Object findByTypeSimpleName(Object root, String simpleName) {
        if (root == null) return null;
        for (Class<?> type = root.getClass(); type != null; type = type.getSuperclass()) {
            // getDeclaredFields has no fixed order, so if several fields match, the one picked is
            // not guaranteed.
            for (Field field : type.getDeclaredFields()) { try { field.setAccessible(true); Object value = field.get(root); if (value != null && value.getClass().getSimpleName().equals(simpleName)) return value; } catch (ReflectiveOperationException ignored) {} }
        }
        return null;
    }

    private record Node(Object value, int depth) {}
    private static final class DaemonFactory implements ThreadFactory {
        /**
         * Threads are numbered from 1 and run one step below normal priority.
         */
        private final AtomicInteger sequence = new AtomicInteger(); @Override public Thread newThread(Runnable runnable) { Thread thread = new Thread(runnable, "YellowBedSticks-Difficulty-" + sequence.incrementAndGet()); thread.setDaemon(true); thread.setPriority(Thread.NORM_PRIORITY - 1); return thread; }
    }
}
