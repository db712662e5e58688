/*
 * Checks the Compass state file: a saved state loads back equal, a damaged line is skipped without
 * losing the rest, and a file from another seed or fingerprint gives an empty state.
 */
package selneza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import selneza.client.CodexPersistence;
import selneza.client.GraphModel;

/** The Compass state file. */
class PersistenceTest {
    @TempDir
    Path folder;

    /**
     * One state with values in its fields, so any field lost in a round trip breaks the equality
     * check.
     */
    private final CodexPersistence.State state = new CodexPersistence.State(5L, "abc", Set.of("minecraft:stick"),
            Set.of("minecraft:stick", "minecraft:bread"), Map.of("s:minecraft:stick", new GraphModel.SavedNode(1, 2, true, 0.5)),
            3, 4, 2, true, "plan", "st ick", "minecraft:stick", 1, 2, 5, 6, 0.5);

    @Test
    void aSavedStateLoadsBack() throws Exception {
        // The codex folder is never created here, so saving must also work under a folder that
        // does not exist yet.
        Path file = folder.resolve("codex").resolve(CodexPersistence.seedFileName(5L, "abc"));
        CodexPersistence.save(file, state);
        assertEquals(state, CodexPersistence.load(file, 5L, "abc"));
    }

    @Test
    void aDamagedLineIsSkippedAndAnotherSeedOrFingerprintStartsClean() throws Exception {
        Path file = folder.resolve("state.dat");
        CodexPersistence.save(file, state);
        // Corrupts the camera line and appends a node line that cannot be parsed.
        Files.writeString(file, Files.readString(file).replace("camera=", "camera=oops,") + "node=%%%|x\n");
        CodexPersistence.State loaded = CodexPersistence.load(file, 5L, "abc");
        // Only the broken camera value falls back, to 0; discoveries and nodes load as saved.
        assertEquals(0, loaded.cameraX());
        assertEquals(state.discoveries(), loaded.discoveries());
        assertEquals(state.nodes(), loaded.nodes());

        // A seed or fingerprint that differs from the file's gives empty collections.
        assertTrue(CodexPersistence.load(file, 6L, "abc").discoveries().isEmpty());
        assertTrue(CodexPersistence.load(file, 5L, "abd").seenItems().isEmpty());
    }
}
