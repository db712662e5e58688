// Stand-in launcher (not the real game or Fabric Loader). It does the host's part and no more: calls
// the entrypoints that fabric.mod.json names, types a seed into the Create World screen and draws it
// until the preview is done, starts that world's integrated server, presses the open-codex key and
// draws the Crafting Compass, saving both frames as PNG files.
// Usage: Main <seed> <world folder> <screenshot folder>
package net.minecraft.client.main;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

public final class Main {
    private static final Set<String> LOADED = new HashSet<>();

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String seedText = args[0];
        Path world = Path.of(args[1]).toAbsolutePath();
        Path shots = Files.createDirectories(Path.of(args[2]));
        loadMods();
        Minecraft minecraft = new Minecraft(world.getParent().toFile());

        CreateWorldScreen createWorld = new CreateWorldScreen();
        minecraft.gui.setScreen(createWorld);
        minecraft.mouseClick(createWorld.width / 2.0, 70, 0, 0);
        for (char character : seedText.toCharArray()) minecraft.charTyped(character);
        GuiGraphicsExtractor frame = minecraft.render(-1, -1);
        for (long end = System.currentTimeMillis() + 120_000; frame.texts().contains("Analyzing recipes...")
                && System.currentTimeMillis() < end; frame = minecraft.render(-1, -1)) {
            Thread.sleep(50);
            minecraft.tick();
        }
        ImageIO.write(frame.image(), "png", shots.resolve("create_world.png").toFile());

        minecraft.startIntegratedServer(world, seed(seedText));
        for (KeyMapping mapping : KeyMapping.ALL) {
            if (mapping.getName().equals("key.selneza.open_codex")) minecraft.keyPress(mapping.key(), 0);
        }
        minecraft.tick();
        ImageIO.write(minecraft.render(-1, -1).image(), "png", shots.resolve("compass.png").toFile());
        System.out.println("Saved " + shots.resolve("create_world.png") + " and " + shots.resolve("compass.png"));
        System.exit(0);
    }

    /** Minecraft's rule: a number is the seed, any other text its hashCode. */
    public static long seed(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException notNumber) {
            return text.trim().hashCode();
        }
    }

    /** Fabric's part: for each mod id once, runs the main entrypoints, then the client ones, that its fabric.mod.json names. */
    public static synchronized void loadMods() throws Exception {
        Enumeration<URL> manifests = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (manifests.hasMoreElements()) {
            String manifest;
            try (InputStream input = manifests.nextElement().openStream()) {
                manifest = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
            if (!id.find() || !LOADED.add(id.group(1))) continue;
            for (String name : entrypoints(manifest, "main")) {
                ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
            }
            for (String name : entrypoints(manifest, "client")) {
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    private static String[] entrypoints(String manifest, String side) {
        Matcher list = Pattern.compile("\"" + side + "\"\\s*:\\s*\\[([^\\]]*)]").matcher(manifest);
        if (!list.find()) return new String[0];
        return list.group(1).replaceAll("[\"\\s]", "").split(",");
    }
}
