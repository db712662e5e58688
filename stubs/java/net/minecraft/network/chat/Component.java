// Stand-in for Minecraft (not the real game): a piece of displayed text.
package net.minecraft.network.chat;

public record Component(String text) {
    public static Component nullToEmpty(String text) {
        return new Component(text == null ? "" : text);
    }

    public String getString() {
        return text;
    }
}
