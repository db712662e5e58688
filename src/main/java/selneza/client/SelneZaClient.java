/*
 * Client entrypoint for the Fabric loader. It registers the codex key binding in its own category,
 * adds an end-of-tick handler that receives that binding, registers the difficulty preview and
 * logs that startup is done. resolveSeed picks a world seed from the running integrated server,
 * then from the last generated datapack, and finally falls back to 0.
 */
package selneza.client;

import com.mojang.blaze3d.platform.InputConstants;

import selneza.SelneZa;
import selneza.core.DatapackGenerator262;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class SelneZaClient implements ClientModInitializer {
    /**
     * Set once in onInitializeClient and then passed to the tick handler on every client tick.
     */
    static KeyMapping OPEN;

    @Override
    public void onInitializeClient() {
        // Own key category for the codex key binding.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(
                "selneza", "codex"));
        // Defaults to the J key as a keyboard keysym; the first argument is the binding's
        // translation key.
        OPEN = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.selneza.open_codex", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J,
                category));

        // Each client tick, the screen compat hook handles the open key.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft ->
                Alpha27ScreenCompat.onEndTick(minecraft, OPEN));
        DifficultyPreview262.register();
        SelneZa.LOGGER.info(
                "YellowBedSticks 26.2 alpha22 client initialized; press J for the Crafting Compass");
    }

    /**
     * Any Throwable from the live-server lookup is logged and the fallbacks are tried. The live
     * branch runs only when getSingleplayerServer returns a server.
     */
    private static long resolveSeed(Minecraft client) {
        // Prefer the live integrated server's seed, then the last generated datapack's seed.
        try {
            IntegratedServer server = client.getSingleplayerServer();
            if (server != null) {
                long liveSeed = DatapackGenerator262.resolveSeed(server);
                SelneZa.LOGGER.info("Crafting Compass resolved live server seed {}", liveSeed);
                return liveSeed;
            }
        } catch (Throwable problem) {
            SelneZa.LOGGER.warn(
                    "Could not resolve live integrated-server seed: {}", problem.toString());
        }

        // Uses the seed recorded by the most recent datapack generation, if there has been one.
        DatapackGenerator262.Result last = DatapackGenerator262.lastGenerated();
        if (last != null) {
            SelneZa.LOGGER.info(
                    "Crafting Compass using generated datapack seed {}", last.seed());
            return last.seed();
        }

        // No seed source available; 0 is only a diagnostic fallback.
        SelneZa.LOGGER.warn(
                "Crafting Compass has no authoritative seed yet; using 0 only as a diagnostic fallback");
        return 0L;
    }
}
