// Stand-in for Minecraft (not the real game): holds the screen the client shows.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Shows a screen (or none): it is inited at the window's GUI size, then AFTER_INIT fires. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) return;
        // The size is fixed here; the real game uses the window's scaled GUI size.
        screen.init(minecraft, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) {
            listener.afterInit(minecraft, screen, screen.width, screen.height);
        }
    }
}
