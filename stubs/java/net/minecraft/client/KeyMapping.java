// Stand-in for Minecraft (not the real game): a named key binding that counts its presses.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public int key() {
        return key;
    }

    void click() {
        clickCount++;
    }

    /** Whether a key press on a screen is this binding's key. */
    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    /** One true per press. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
