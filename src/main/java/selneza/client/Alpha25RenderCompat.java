/*
 * Draws a list of overlay operations onto a GUI graphics context, reading the view's camera
 * offset, zoom and font, and each operation's values, by reflection. When zoomed, a matrix is
 * pushed and set to translate then scale, so coordinates are in scene space. The finally block
 * pops it whenever zoomed is true. Each operation is drawn as text or as a filled rectangle, and
 * any failure silently ends drawing for the rest of the list.
 */
package selneza.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Alpha25RenderCompat {
    /**
     * A "?" text in exactly this colour is drawn at double size, centred, but only when zoomed.
     */
    private static final int UNKNOWN_COLOR = 0xFF5C8394;

    private Alpha25RenderCompat() {
    }

    public static void drawOverlays(Object view, GuiGraphicsExtractor graphics, List<?> operations, boolean zoomed) {
        var pose = graphics.pose();
        try {
            if (zoomed) {
                pose.pushMatrix();
                float offsetX = ((Number) field(view, "cameraOffsetX")).floatValue();
                float offsetY = ((Number) field(view, "cameraOffsetY")).floatValue();
                float zoom = ((Number) field(view, "planZoom")).floatValue();
                // Translate before scale maps scene x to offset + x * zoom; offset 10 and zoom 2
                // put x = 5 at 20.
                pose.translate(offsetX, offsetY);
                pose.scale(zoom, zoom);
            }
            var font = (Font) field(view, "font");
            for (Object operation : operations) {
                boolean text = (Boolean) invoke(operation, "text");
                int x1 = number(operation, "x1");
                int y1 = number(operation, "y1");
                int color = number(operation, "color");
                if (text) {
                    String value = String.valueOf(invoke(operation, "value"));
                    if (zoomed && "?".equals(value) && color == UNKNOWN_COLOR) {
                        // This inner push and pop confine the enlarged "?" transform to that one
                        // glyph.
                        pose.pushMatrix();
                        pose.translate(x1 - 2.0F, y1 + 4.0F);
                        pose.scale(2.0F, 2.0F);
                        graphics.centeredText(font, "?", 0, 0, color);
                        pose.popMatrix();
                    } else {
                        graphics.text(font, value, x1, y1, color, false);
                    }
                } else {
                    // Rectangles use (x1, y1) and (x2, y2) as opposite corners for fill.
                    int x2 = number(operation, "x2");
                    int y2 = number(operation, "y2");
                    graphics.fill(x1, y1, x2, y2, color);
                }
            }
        } catch (Throwable ignored) {
            // Overlay failures are ignored so the rest of the frame still renders.
        } finally {
            // The pop is keyed on zoomed, and its own failure is swallowed so the finally block
            // never throws.
            if (zoomed) {
                try {
                    pose.popMatrix();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static int number(Object target, String method) throws ReflectiveOperationException {
        return ((Number) invoke(target, method)).intValue();
    }

    private static Object invoke(Object target, String method) throws ReflectiveOperationException {
        // Only zero-argument methods declared directly on the operation's runtime class are found.
        var handle = target.getClass().getDeclaredMethod(method);
        handle.setAccessible(true);
        return handle.invoke(target);
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        // Walks up superclasses until the field is found, else throws NoSuchFieldException.
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                var handle = type.getDeclaredField(name);
                handle.setAccessible(true);
                return handle.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
