// Stand-in for Minecraft (not the real game): keeps a screen's current tab.
package net.minecraft.client.gui.components.tabs;

public class TabManager {
    private Object currentTab;

    public Object getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(Object tab) {
        this.currentTab = tab;
    }
}
