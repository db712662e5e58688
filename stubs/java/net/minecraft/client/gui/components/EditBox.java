// Stand-in for Minecraft (not the real game): a one-line text box that edits at its end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text box that only appends typed characters and drops the last one on Backspace,
 * calling the responder on each change; unlike Minecraft's, it has no cursor, selection or length
 * limit.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private Component hint;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    /**
     * Ignores the flag in this stub, unlike Minecraft, where it sets whether the text is drawn
     * with a shadow.
     */
    public void setTextShadow(boolean shadow) {
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        if (value.equals(this.value)) return;
        this.value = value;
        if (responder != null) responder.accept(value);
    }

    public void moveCursorToEnd(boolean selecting) {
        // The stand-in's cursor is always at the end.
    }

    @Override
    public boolean charTyped(char character) {
        if (!focused || Character.isISOControl(character)) return false;
        setValue(value + character);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!focused || event.key() != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        graphics.fill(x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null) graphics.text(font, hint.getString(), x + 4, textY, textColorUneditable, false);
        else graphics.text(font, value + (focused ? "_" : ""), x + 4, textY, textColor, false);
    }
}
