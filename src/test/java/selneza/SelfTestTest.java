/*
 * Runs ParityCoreDiagnostics.main on seed 42 with System.out captured. It expects the run to throw
 * at the check for more than 400 shuffled ingredient identities, and expects the recipe count and
 * fingerprint to be printed before that. Both figures are compared with a fresh CodexData.load of
 * the same seed.
 */
package selneza;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import selneza.client.CodexData;
import selneza.client.ParityCoreDiagnostics;

/** ParityCoreDiagnostics, run by hand on the stand-in's data. */
class SelfTestTest {
    @Test
    void theSelfTestPrintsItsFiguresAndStopsAtTheRealGamesFirstSizeCheck() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer, so the text is there even though main
        // throws.
        System.setOut(new PrintStream(printed, true));
        IllegalStateException stop;
        try {
            stop = assertThrows(IllegalStateException.class, () -> ParityCoreDiagnostics.main(new String[]{"42"}));
        } finally {
            // Restoring the console in finally keeps a failed assertion from leaving later tests
            // with System.out redirected.
            System.setOut(console);
        }
        assertTrue(stop.getMessage().contains("more than 400 shuffled ingredient identities"));
        CodexData data = CodexData.load(42L);
        assertTrue(printed.toString().contains("recipes=" + data.recipeCount()));
        assertTrue(printed.toString().contains("fingerprint=" + data.fingerprint()));
    }
}
