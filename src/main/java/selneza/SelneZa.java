/*
 * Registers a hook that runs once the server has started: it builds a generated datapack from the
 * running server, logs the result's ingredient count, recipe count, seed and fingerprint, and then
 * activates it.
 */
package selneza;

import selneza.core.DatapackGenerator262;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SelneZa implements ModInitializer {
    public static final String MOD_ID = "selneza";
    public static final Logger LOGGER = LoggerFactory.getLogger("YellowBedSticks");

    @Override
    public void onInitialize() {
        LOGGER.info("YellowBedSticks 26.2 alpha22 initializing");
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            try {
                DatapackGenerator262.Result result = DatapackGenerator262.generate(server);
                LOGGER.info("Generated 26.2 datapack: {} ingredients, {} recipes, seed {}, fingerprint {}",
                        result.ingredientCount(), result.recipeCount(), result.seed(), result.fingerprint());
                // Activation needs the result from generate, so it runs only after generation
                // succeeds.
                DatapackGenerator262.activateGeneratedPack(server, result);
            } catch (Throwable error) {
                LOGGER.error("Failed to generate YellowBedSticks datapack", error);
            }
        });
    }
}
