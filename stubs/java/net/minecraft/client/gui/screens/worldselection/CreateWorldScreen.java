// Stand-in for Minecraft (not the real game): the Create World screen with its World tab's seed box.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final TabManager tabManager = new TabManager();

    public CreateWorldScreen() {
        super(Component.nullToEmpty("Create World"));
    }

    @Override
    protected void init() {
        // The game's screen builds Game, World and More tabs with many widgets; this stub builds
        // only a World tab holding the seed box.
        WorldTab tab = new WorldTab();
        tab.seedEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 60, 200, 20, Component.nullToEmpty("Seed")));
        tabManager.setCurrentTab(tab);
    }

    public EditBox seedEdit() {
        return ((WorldTab) tabManager.getCurrentTab()).seedEdit;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF202020);
        graphics.centeredText(font, title.getString(), width / 2, 12, 0xFFFFFFFF);
        graphics.text(font, "Seed for the World Generator", width / 2 - 100, 48, 0xFFA0A0A0, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public static class WorldTab {
        private EditBox seedEdit;
    }
}
