// Stand-in for Minecraft (not the real game): the client, with no window, world or engine. It takes
// input as the game's window would hand it on, ticks, draws the shown screen into an image and starts
// the integrated server of a world folder.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    public static final int GUI_SCALE = 2;
    private static Minecraft instance;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final File gameDirectory;
    public LocalPlayer player;
    private IntegratedServer singleplayerServer;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Creates the world's integrated server, fires SERVER_STARTED and joins the world. */
    public IntegratedServer startIntegratedServer(Path worldFolder, long seed) {
        gui.setScreen(null);
        singleplayerServer = new IntegratedServer(worldFolder, seed);
        for (ServerLifecycleEvents.ServerStarted listener : ServerLifecycleEvents.SERVER_STARTED.listeners()) {
            listener.onServerStarted(singleplayerServer);
        }
        player = new LocalPlayer();
        return singleplayerServer;
    }

    public void tick() {
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
    }

    /** A key press goes to the shown screen; with none, it clicks the key mappings bound to the key. */
    public void keyPress(int key, int modifiers) {
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, modifiers));
            return;
        }
        for (KeyMapping mapping : KeyMapping.ALL) if (mapping.key() == key) mapping.click();
    }

    public void charTyped(char character) {
        if (gui.screen() != null) gui.screen().charTyped(character);
    }

    public void mouseClick(double x, double y, int button, int modifiers) {
        if (gui.screen() != null) gui.screen().mouseClicked(new MouseButtonEvent(x, y, button, modifiers), false);
    }

    public void mouseDrag(double x, double y, int button, double dragX, double dragY) {
        if (gui.screen() != null) gui.screen().mouseDragged(new MouseButtonEvent(x, y, button, 0), dragX, dragY);
    }

    public void mouseRelease(double x, double y, int button) {
        if (gui.screen() != null) gui.screen().mouseReleased(new MouseButtonEvent(x, y, button, 0));
    }

    public void mouseScroll(double x, double y, double vertical) {
        if (gui.screen() != null) gui.screen().mouseScrolled(x, y, 0, vertical);
    }

    /** Draws the shown screen with the mouse at the given place, then fires its after-extract event. */
    public GuiGraphicsExtractor render(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT, GUI_SCALE);
        Screen screen = gui.screen();
        if (screen == null) return graphics;
        screen.extractRenderState(graphics, mouseX, mouseY, 0F);
        for (ScreenEvents.AfterExtract listener : ScreenEvents.afterExtract(screen).listeners()) {
            listener.afterExtract(screen, graphics, mouseX, mouseY, 0F);
        }
        return graphics;
    }
}
