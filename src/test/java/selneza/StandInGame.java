package selneza;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** Plays the stand-in game with the mod loaded through its entrypoints, as a player would. */
final class StandInGame {
    final Minecraft client;
    final Path world;

    /** A client with the mod loaded, in a world of the given seed under the given folder. */
    StandInGame(Path folder, long seed) throws Exception {
        // Order: mods load first, then the client is built, then the world's server starts.
        Main.loadMods();
        client = new Minecraft(folder.toFile());
        world = folder.resolve("world");
        client.startIntegratedServer(world, seed);
    }

    void pressJ() {
        client.keyPress(GLFW.GLFW_KEY_J, 0);
        // The tick fires END_CLIENT_TICK, where a tick listener can see the press.
        client.tick();
    }

    void type(String text) {
        // Only charTyped is sent; no key press comes with each character.
        for (char character : text.toCharArray()) client.charTyped(character);
    }

    void give(int slot, String id) {
        // The slot must be 0 to 35 in this inventory. The stack is the item's default instance,
        // with a count of 1.
        client.player.getInventory().setItem(slot,
                BuiltInRegistries.ITEM.getValue(Identifier.parse(id)).getDefaultInstance());
    }

    GuiGraphicsExtractor frame(int mouseX, int mouseY) {
        return client.render(mouseX, mouseY);
    }

    static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** The ids of the items a frame drew, in drawing order. */
    static List<String> items(GuiGraphicsExtractor frame) {
        return frame.items().stream().map(item -> id(item.stack())).toList();
    }

    /** Where a frame first drew the given item (the tree before the chrome), in GUI coordinates. */
    static GuiGraphicsExtractor.DrawnItem drawn(GuiGraphicsExtractor frame, String id) {
        // Throws NoSuchElementException when the frame did not draw the item.
        return frame.items().stream().filter(item -> id(item.stack()).equals(id)).findFirst().orElseThrow();
    }
}
