/*
 * Plays the mod's in-game jobs on a client and integrated server loaded through the mod's
 * entrypoints. Server start must write and select the generated datapack. The Compass screen opens
 * with J, is searched and browsed, marks favourites, and records held items in a per-world
 * knowledge file. Clicking an item plans its recipe tree with station cycling, panning, zooming
 * and node pause, expand and hide. The create-world screen rates a typed seed. Most tests drive
 * input through key presses and mouse calls, then read what the next rendered frame drew: its
 * texts, and its items with their positions.
 */
package selneza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import selneza.client.CodexScreen;
import selneza.client.DifficultyV5Engine;
import selneza.core.Json;
import selneza.core.RuntimeRecipeIndex;

/** The in-game jobs, played in the stand-in game with the mod loaded through its entrypoints. */
class InGameTest {
    /**
     * Browse slots sit in one row at y 44, 22 pixels apart, so slot n is centred at x 17 plus 22
     * times n.
     */
    private static final int FIRST_SLOT_X = 17, SLOT_Y = 44, SECOND_SLOT_X = 39;

    @TempDir
    Path folder;

    @Test
    void serverStartWritesAndActivatesTheGeneratedDatapack() throws Exception {
        StandInGame game = new StandInGame(folder, 101L);
        RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(101L);
        Path pack = game.world.resolve("datapacks/yellowbedsticks_generated");

        assertTrue(Files.isRegularFile(pack.resolve("pack.mcmeta")));
        try (var recipes = Files.list(pack.resolve("data/minecraft/recipe"))) {
            // Exactly one recipe file is written for each raw crafting recipe.
            assertEquals(RuntimeRecipeIndex.rawCraftingRecipes().size(), recipes.count());
        }
        Map<String, Object> stick = Json.object(Json.parse(Files.readString(pack.resolve("data/minecraft/recipe/stick.json"))));
        assertEquals(List.of(model.inverse().get("minecraft:oak_planks"), model.inverse().get("minecraft:birch_planks")),
                Json.object(stick.get("key")).get("#"));
        Map<String, Object> state = Json.object(Json.parse(Files.readString(pack.resolve("yellowbedsticks_state.json"))));
        // The state file records the seed, the fingerprint and the whole shuffle so they can be
        // checked against the model.
        assertEquals(101, ((Number) state.get("seed")).intValue());
        assertEquals(model.fingerprint(), state.get("fingerprint"));
        assertEquals(model.actsAs(), state.get("acts_as"));
        assertTrue(Files.readString(pack.resolve("data/minecraft/advancement/recipes/misc/stick.json")).contains("minecraft:impossible"));
        assertTrue(Files.isDirectory(pack.resolve("data/selneza/advancement/discovery/minecraft")));
        // Writing alone is not enough; the pack must also be among the server's selected packs.
        assertTrue(game.client.getSingleplayerServer().getPackRepository().getSelectedIds()
                .contains("file/yellowbedsticks_generated"));
    }

    @Test
    void jOpensTheCompassJOrEscClosesItAndJReopensTheSameScreen() throws Exception {
        StandInGame game = new StandInGame(folder, 102L);
        game.pressJ();
        CodexScreen compass = assertInstanceOf(CodexScreen.class, game.client.gui.screen());
        // The frame is rendered with the mouse at -1, -1, off screen, so no tooltip is drawn.
        assertTrue(game.frame(-1, -1).texts().contains("Search item names or IDs..."));
        game.pressJ();
        assertSame(compass, game.client.gui.screen(), "J types into the focused search box");

        // Once a slot has been clicked, J is expected to close the screen instead of being typed
        // into the search.
        game.client.mouseClick(FIRST_SLOT_X, SLOT_Y, 0, 0);
        game.pressJ();
        assertNull(game.client.gui.screen());
        game.pressJ();
        // Reopening must give back the same screen object, so its state survives closing.
        assertSame(compass, game.client.gui.screen());
        game.client.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
        assertNull(game.client.gui.screen());
        game.pressJ();
        assertSame(compass, game.client.gui.screen());
    }

    @Test
    void browsingSearchesByNameFocusesWithCtrlFAndShowsHelpAndTooltips() throws Exception {
        StandInGame game = new StandInGame(folder, 103L);
        game.pressJ();
        // With no query, the browse view shows more than forty items.
        assertTrue(StandInGame.items(game.frame(-1, -1)).size() > 40);

        game.type("stick");
        GuiGraphicsExtractor found = game.frame(FIRST_SLOT_X, SLOT_Y);
        // The drawn items list starts with one entry ahead of the browse slots, so the stick that
        // matches the query is at index 1.
        assertEquals(List.of("minecraft:spyglass", "minecraft:stick"), StandInGame.items(found));
        assertTrue(found.texts().contains("Stick"));

        // A click at 300, 200 is expected to take focus from the search, and the count staying at
        // 2 shows that zz was not typed into it.
        game.client.mouseClick(300, 200, 0, 0);
        game.type("zz");
        assertEquals(2, StandInGame.items(game.frame(-1, -1)).size());
        game.client.keyPress(GLFW.GLFW_KEY_F, GLFW.GLFW_MOD_CONTROL);
        // Ctrl+F gives focus back to the search, and five backspaces clear the five letters of
        // stick.
        for (int i = 0; i < 5; i++) game.client.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
        game.type("table");
        List<String> tables = StandInGame.items(game.frame(-1, -1));
        assertTrue(tables.containsAll(List.of("minecraft:crafting_table", "minecraft:cartography_table")), tables.toString());
        assertFalse(tables.contains("minecraft:stick"));

        // Hovering 13 pixels in from the top right corner shows the help, which includes the
        // seed's difficulty phrase.
        List<String> help = game.frame(Minecraft.GUI_WIDTH - 13, 13).texts();
        assertTrue(help.containsAll(List.of("J / Esc: close", DifficultyV5Engine.phrase(103L))), help.toString());
    }

    @Test
    void rightOrShiftClickTogglesAFavouriteThatSortsFirstAndIsKeptForTheWorld() throws Exception {
        StandInGame game = new StandInGame(folder, 104L);
        game.pressJ();
        // Index 2 of the drawn items is the second browse slot, since the list is offset by one.
        String second = StandInGame.items(game.frame(-1, -1)).get(2);

        // Button 1 is a right click, which marks the item as a favourite and moves it to the first
        // slot.
        game.client.mouseClick(SECOND_SLOT_X, SLOT_Y, 1, 0);
        GuiGraphicsExtractor frame = game.frame(FIRST_SLOT_X, SLOT_Y);
        assertEquals(second, StandInGame.items(frame).get(1));
        assertTrue(frame.texts().contains("Favourite"));
        assertEquals(second, knowledge(game).getProperty("favorite.0"));

        // A shift left click on the same item clears the mark, leaving zero favourites in the
        // file.
        game.client.mouseClick(FIRST_SLOT_X, SLOT_Y, 0, GLFW.GLFW_MOD_SHIFT);
        assertEquals("0", knowledge(game).getProperty("favorite.count"));
    }

    @Test
    void heldShuffledItemsBecomeKnownAndShowWhatTheyActAs() throws Exception {
        StandInGame game = new StandInGame(folder, 105L);
        RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(105L);
        String held = "minecraft:stick";
        String actsAs = model.actsAs().get(held);
        // The stick is put in slot 0 before the screen opens, so opening the screen is what
        // records it as known.
        game.give(0, held);
        game.pressJ();

        assertTrue(knowledge(game).getProperty("known.0") != null);
        assertTrue(knowledge(game).containsValue(held));
        GuiGraphicsExtractor frame = game.frame(FIRST_SLOT_X, SLOT_Y);
        String first = StandInGame.items(frame).get(1);
        // Known shuffled items are expected to sort to the first slot.
        assertTrue(model.actsAs().containsKey(first));
        String name = human(actsAs);
        // Searching for the name of what the stick acts as must find the stick itself, so search
        // matches the acted-as name of known items.
        game.type(name.toLowerCase());
        List<String> found = StandInGame.items(game.frame(-1, -1));
        assertTrue(found.contains(held), found.toString());
        // The index is shifted back by one, because the drawn items list is offset from the slots.
        int slot = found.indexOf(held) - 1;
        // The tooltip shows the acted-as name after an arrow.
        assertTrue(game.frame(FIRST_SLOT_X + 22 * slot, SLOT_Y).texts().contains("-> " + name));
    }

    @Test
    void undiscoveredItemsHideWhatTheyActAsAndAKnowledgeFileOfAnotherFingerprintIsNotLoaded() throws Exception {
        Path file = folder.resolve("world/data/yellowbedsticks-client-knowledge.properties");
        Files.createDirectories(file.getParent());
        // The knowledge file is written before the world is made, and the test expects it to be
        // ignored, so the stick starts undiscovered.
        Files.writeString(file, "fingerprint=0000000000000000\nknown.count=1\nknown.0=minecraft:stick\n");
        StandInGame game = new StandInGame(folder, 106L);
        game.pressJ();
        game.type("stick");
        GuiGraphicsExtractor browse = game.frame(FIRST_SLOT_X, SLOT_Y);
        List<String> texts = browse.texts();
        assertTrue(texts.contains("Stick"));
        // Without discovery, no tooltip line starts with the arrow that reveals the mapping.
        assertTrue(texts.stream().noneMatch(text -> text.startsWith("->")), texts.toString());

        GuiGraphicsExtractor.DrawnItem slot = StandInGame.drawn(browse, "minecraft:stick");
        // A left click on the slot plans the stick's tree, and the tooltip on the tree's target
        // must hide the mapping too.
        game.client.mouseClick(FIRST_SLOT_X, SLOT_Y, 0, 0);
        GuiGraphicsExtractor.DrawnItem target = StandInGame.drawn(game.frame(-1, -1), "minecraft:stick");
        texts = game.frame((int) target.x(), (int) target.y()).texts();
        assertTrue(texts.contains("Stick"));
        assertTrue(texts.stream().noneMatch(text -> text.startsWith("->")), texts.toString());

        // Back in browse, the last tree's target node no longer answers for the item under the mouse
        game.client.mouseClick(target.x() + 40, target.y() + 60, 0, 0);
        // The drag pans the tree so its target lands exactly on the browse slot, so a stale hover
        // test would wrongly report Stick there.
        game.client.mouseDrag(target.x() + 40, target.y() + 60, 0, slot.x() - target.x(), slot.y() - target.y());
        game.client.mouseRelease(target.x() + 40, target.y() + 60, 0);
        game.frame(-1, -1);
        // One backspace leaves the plan, and five more clear stick from the search.
        game.client.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
        for (int i = 0; i < "stick".length(); i++) game.client.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
        String actsAs = RuntimeRecipeIndex.load(106L).actsAs().get("minecraft:stick");
        game.type(human(actsAs).toLowerCase());
        texts = game.frame(FIRST_SLOT_X, SLOT_Y).texts();
        assertTrue(texts.contains(human(actsAs)), texts.toString());
        // The slot now shows the acted-as item itself, not the stick, so the stick's mapping
        // stayed hidden.
        assertFalse(texts.contains("Stick"), texts.toString());
    }

    @Test
    void clickingAnItemPlansItsTreeWithRecipeCyclingPopupPanZoomAndBack() throws Exception {
        StandInGame game = new StandInGame(folder, 107L);
        game.pressJ();
        game.type("stick");
        GuiGraphicsExtractor.DrawnItem stick = StandInGame.drawn(game.frame(-1, -1), "minecraft:stick");
        game.client.mouseClick(stick.x(), stick.y(), 0, 0);
        GuiGraphicsExtractor plan = game.frame(-1, -1);
        // The plan view draws a back arrow, and undiscovered planks show as a question mark.
        assertTrue(plan.texts().contains("←"));
        assertTrue(plan.texts().contains("?"), "undiscovered planks show as ?");
        assertTrue(StandInGame.items(plan).contains("minecraft:oak_planks"));

        GuiGraphicsExtractor.DrawnItem station = StandInGame.drawn(plan, "minecraft:crafting_table");
        GuiGraphicsExtractor popup = game.frame((int) station.x(), (int) station.y());
        assertTrue(popup.texts().contains("Click for other recipes"));
        // Clicking the station cycles to the next recipe, which for sticks uses bamboo in place of
        // planks.
        game.client.mouseClick(station.x(), station.y(), 0, 0);
        List<String> cycled = StandInGame.items(game.frame(-1, -1));
        assertTrue(cycled.contains("minecraft:bamboo"), cycled.toString());
        assertFalse(cycled.contains("minecraft:oak_planks"));

        GuiGraphicsExtractor.DrawnItem target = StandInGame.drawn(game.frame(-1, -1), "minecraft:stick");
        // The press starts on empty space beside the target, so the drag pans the view instead of
        // clicking a node.
        game.client.mouseClick(target.x() + 40, target.y() + 60, 0, 0);
        game.client.mouseDrag(target.x() + 50, target.y() + 60, 0, 10, 5);
        game.client.mouseRelease(target.x() + 50, target.y() + 60, 0);
        GuiGraphicsExtractor.DrawnItem moved = StandInGame.drawn(game.frame(-1, -1), "minecraft:stick");
        // A drag of 10, 5 must move the tree by the same amount, within half a pixel.
        assertEquals(target.x() + 10, moved.x(), 0.5);
        assertEquals(target.y() + 5, moved.y(), 0.5);
        GuiGraphicsExtractor.DrawnItem bamboo = StandInGame.drawn(game.frame(-1, -1), "minecraft:bamboo");
        game.client.mouseScroll(moved.x(), moved.y(), -1);
        GuiGraphicsExtractor.DrawnItem zoomed = StandInGame.drawn(game.frame(-1, -1), "minecraft:bamboo");
        // One scroll step down zooms out around the mouse by a factor of 1.12, so a bamboo 56
        // pixels right of the stick ends up 50 pixels right.
        assertEquals((bamboo.x() - moved.x()) / 1.12, zoomed.x() - moved.x(), 1.0);

        // Backspace returns to browse with the query text stick_ still drawn.
        game.client.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
        assertTrue(game.frame(-1, -1).texts().contains("stick_"));
        game.client.mouseClick(FIRST_SLOT_X, SLOT_Y, 0, 0);
        game.frame(-1, -1);
        // After planning again from the first slot, a click at 18, 15 must also return to browse
        // with the query kept.
        game.client.mouseClick(18, 15, 0, 0);
        assertTrue(game.frame(-1, -1).texts().contains("stick_"));
    }

    @Test
    void clickingADiscoveredIngredientPausesExpandsAndHidesIt() throws Exception {
        StandInGame game = new StandInGame(folder, 108L);
        // The player holds the physical planks, so the planks node counts as discovered.
        game.give(0, RuntimeRecipeIndex.load(108L).inverse().get("minecraft:oak_planks"));
        game.pressJ();
        game.type("stick");
        GuiGraphicsExtractor.DrawnItem stick = StandInGame.drawn(game.frame(-1, -1), "minecraft:stick");
        game.client.mouseClick(stick.x(), stick.y(), 0, 0);
        GuiGraphicsExtractor plan = game.frame(-1, -1);
        // Index 2 of the plan's drawn items is taken as the planks child node.
        GuiGraphicsExtractor.DrawnItem child = plan.items().get(2);
        int x = (int) child.x(), y = (int) child.y();
        assertTrue(game.frame(x, y).texts().contains("Click to pause"));

        // Each click moves the node on: pause, then expand, then hide, with the hover text naming
        // the next action.
        game.client.mouseClick(x, y, 0, 0);
        assertTrue(game.frame(x, y).texts().contains("Click to expand"));
        game.client.mouseClick(x, y, 0, 0);
        GuiGraphicsExtractor expanded = game.frame(-1, -1);
        assertTrue(expanded.items().size() > plan.items().size());
        // The node is read again, because expanding can move it.
        GuiGraphicsExtractor.DrawnItem moved = expanded.items().get(2);
        assertTrue(game.frame((int) moved.x(), (int) moved.y()).texts().contains("Click to hide"));
        game.client.mouseClick(moved.x(), moved.y(), 0, 0);
        // Hiding brings the item count back to that of the first plan.
        assertEquals(plan.items().size(), game.frame(-1, -1).items().size());
    }

    @Test
    void nonCraftingRecipesAndFieldActionsShowTheirStationIcons() throws Exception {
        StandInGame game = new StandInGame(folder, 109L);
        game.pressJ();
        // The farmland icon stands in the station position of the wheat plan.
        assertEquals("minecraft:farmland", stationOf(game, "wheat"));
        game.client.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
        // One backspace leaves the plan, and five more clear the five letters of wheat.
        for (int i = 0; i < 5; i++) game.client.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
        assertEquals("minecraft:furnace", stationOf(game, "cooked_beef"));
        GuiGraphicsExtractor.DrawnItem station = game.frame(-1, -1).items().get(1);
        // Clicking the furnace cycles to the smoking recipe, so the smoker takes its place.
        game.client.mouseClick(station.x(), station.y(), 0, 0);
        assertEquals("minecraft:smoker", StandInGame.items(game.frame(-1, -1)).get(1));
    }

    /**
     * Searches for the name, plans the item of that id, and returns the item at index 1 of the
     * plan, the station.
     */
    private static String stationOf(StandInGame game, String name) {
        game.type(name);
        GuiGraphicsExtractor.DrawnItem item = StandInGame.drawn(game.frame(-1, -1), "minecraft:" + name);
        game.client.mouseClick(item.x(), item.y(), 0, 0);
        return StandInGame.items(game.frame(-1, -1)).get(1);
    }

    @Test
    void createWorldShowsTheDifficultyOfTheTypedSeed() throws Exception {
        Main.loadMods();
        Minecraft client = new Minecraft(folder.toFile());
        CreateWorldScreen screen = new CreateWorldScreen();
        client.gui.setScreen(screen);
        assertTrue(client.render(-1, -1).texts().contains("Enter a seed to analyze."));

        // The click at the screen's centre and y 70 is expected to focus the seed field before the
        // seed is typed.
        client.mouseClick(screen.width / 2.0, 70, 0, 0);
        for (char character : "yellow".toCharArray()) client.charTyped(character);
        List<String> texts = client.render(-1, -1).texts();
        // Polls every 50 ms for up to 60 seconds while the analysis text is still shown.
        for (long end = System.currentTimeMillis() + 60_000; texts.contains("Analyzing recipes...")
                && System.currentTimeMillis() < end; texts = client.render(-1, -1).texts()) {
            Thread.sleep(50);
        }
        assertTrue(texts.contains("YellowBedSticks"));
        assertTrue(texts.stream().anyMatch(text -> text.matches("Could be (Easy|Normal|Tricky|Hard|Brutal) to beat\\.")),
                texts.toString());

        // Seed 12: charcoal is smelted in a furnace with fuel, not in a blast furnace, and stone bricks, crafted by
        // hand from four physical charcoal, follow charcoal's cheaper route once the engine has found it.
        Map<String, DifficultyV5Engine.ItemResult> items = DifficultyV5Engine.evaluate(12L).items();
        // The furnace must cost less than charcoal, and the blast furnace more.
        double charcoal = items.get("minecraft:charcoal").effortOne();
        assertTrue(items.get("minecraft:furnace").effortOne() < charcoal
                && charcoal < items.get("minecraft:blast_furnace").effortOne(), String.valueOf(charcoal));
        // The 1e-9 term keeps floating-point rounding from failing an exact tie.
        assertTrue(items.get("minecraft:stone_bricks").effortOne()
                <= items.get("minecraft:charcoal").effortFourteen() + 0.05 + 1e-9);
    }

    /**
     * Reads the world's knowledge file afresh on each call, so it sees what the screen last wrote.
     */
    private static Properties knowledge(StandInGame game) throws Exception {
        Properties properties = new Properties();
        try (var input = Files.newInputStream(game.world.resolve("data/yellowbedsticks-client-knowledge.properties"))) {
            properties.load(input);
        }
        return properties;
    }

    /**
     * Turns an id into a display name, so minecraft:cooked_beef gives Cooked Beef.
     */
    private static String human(String id) {
        StringBuilder text = new StringBuilder();
        for (String word : id.substring(id.indexOf(':') + 1).split("_")) {
            text.append(text.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return text.toString();
    }
}
