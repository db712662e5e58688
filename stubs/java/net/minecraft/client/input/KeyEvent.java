// Stand-in for Minecraft (not the real game): a key press with its GLFW modifier bits.
package net.minecraft.client.input;

/**
 * There is no scancode here, unlike the game's KeyEvent.
 */
public record KeyEvent(int key, int modifiers) {
}
