/*
 * Runs an end-to-end self-test from the command line: loads the data set for a seed, installs it
 * through CodexState, prints summary counts, then checks sizes, station coverage, the item mapping
 * and load determinism. It next runs the difficulty evaluation and a route plan for one target,
 * printing their figures. Each check goes through require, so the first failure aborts main with
 * an IllegalStateException and "status=PASS" is printed only when every check holds.
 */
package selneza.client;

import java.util.List;
import java.util.Map;

/** Deterministic self-test for data loading, difficulty evaluation and route planning. */
public final class ParityCoreDiagnostics {
    private ParityCoreDiagnostics() {
    }

    public static void main(String[] args) throws Exception {
        // Optional arguments are a seed (default 42) and a target item; a seed that is not a valid
        // long throws NumberFormatException before anything loads.
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 42L;
        String target = args.length > 1 ? normalize(args[1]) : "minecraft:crafting_table";
        long started = System.nanoTime();

        CodexData data = CodexData.load(seed);
        CodexState.installData(data);
        System.out.println("=== YellowBedSticks 26.2 alpha24 parity UI/stations self-test ===");
        System.out.println("seed=" + seed);
        System.out.println("source=" + data.sourceDescription());
        System.out.println("ingredientItems=" + data.ingredientCount());
        System.out.println("recipes=" + data.recipeCount());
        System.out.println("catalogItems=" + data.catalogItems().size());
        System.out.println("fingerprint=" + data.fingerprint());

        // These thresholds are lower bounds on the loaded data, not exact counts.
        require(data.ingredientCount() > 400, "Expected more than 400 shuffled ingredient identities");
        require(data.recipeCount() > 1000, "Expected more than 1000 current-version recipes");
        // One check per station or action type, six in all; each passes if at least one recipe
        // reports that station.
        require(data.recipes().values().stream().anyMatch(d -> "stonecutter".equals(d.station())),
                "Stonecutter recipes missing");
        require(data.recipes().values().stream().anyMatch(d -> "smoker".equals(d.station())),
                "Smoker recipes missing");
        require(data.recipes().values().stream().anyMatch(d -> "blast_furnace".equals(d.station())),
                "Blast-furnace recipes missing");
        require(data.recipes().values().stream().anyMatch(d -> "smithing_table".equals(d.station())),
                "Smithing recipes missing");
        require(data.recipes().values().stream().anyMatch(d -> "farmland".equals(d.station())),
                "Farmland actions missing");
        require(data.recipes().values().stream().anyMatch(d -> "cartography_table".equals(d.station())),
                "Cartography actions missing");
        require(data.catalogItems().size() > 1400, "Expected more than 1400 current-version items");
        // Equal sizes plus the round trip below mean every key maps to a distinct value whose
        // inverse entry points back to that key.
        require(data.actsAs().size() == data.inverse().size(), "Mapping and inverse sizes disagree");
        for (var entry : data.actsAs().entrySet()) {
            require(entry.getKey().equals(data.inverse().get(entry.getValue())),
                    "Mapping inverse mismatch at " + entry.getKey());
            // A fixed point would mean an item acts as itself; a Sattolo permutation is a single
            // cycle and so has none.
            require(!entry.getKey().equals(entry.getValue()),
                    "Sattolo permutation contained a fixed point: " + entry.getKey());
        }

        // A second load with the same seed must produce the same fingerprint.
        CodexData reloaded = CodexData.load(seed);
        require(data.fingerprint().equals(reloaded.fingerprint()), "Repeated load was not deterministic");

        DifficultyV5Engine.Evaluation evaluation = DifficultyV5Engine.evaluate(seed);
        System.out.println("difficulty=" + evaluation.difficulty());
        System.out.println("phrase=" + evaluation.phrase());
        System.out.println("confidence=" + evaluation.confidence());
        System.out.println("reachableItems=" + evaluation.reachableItems() + "/" + evaluation.totalItems());
        System.out.println("executableRecipes=" + evaluation.executableRecipes() + "/" + evaluation.recipesConsidered());
        System.out.println("difficultyElapsedMillis=" + evaluation.elapsedMillis());

        // The planner is handed the whole catalog as its item set and the normalized target from
        // the arguments.
        RecipePlanner planner = new RecipePlanner(data, data.catalogItems(), Map.of(), RecipePlanner.RankMode.BALANCED);
        List<RecipePlanner.Plan> plans = planner.plan(target, 1, 3);
        System.out.println("plannerTarget=" + target);
        System.out.println("plannerPlans=" + plans.size());
        System.out.println("plannerExpansions=" + planner.expansions());
        System.out.println("plannerBudgetExhausted=" + planner.budgetExhausted());
        // Details print only when a plan exists; an empty result is turned into a failure further
        // down.
        if (!plans.isEmpty()) {
            RecipePlanner.Plan best = plans.get(0);
            System.out.println("bestPlanComplete=" + best.complete());
            System.out.println("bestPlanDepth=" + best.depth());
            System.out.println("bestPlanCraftOperations=" + best.craftOperations());
            System.out.println("bestPlanMissingTypes=" + best.missingItemTypes());
            System.out.println("bestPlanBaseNeeds=" + best.baseNeeds());
        }

        require(!evaluation.phrase().isBlank(), "Difficulty phrase was blank");
        require(evaluation.totalItems() > 1400, "Difficulty engine did not load the 26.2 item catalog");
        require(!plans.isEmpty(), "Planner produced no route for " + target);
        System.out.println("status=PASS");
        // The nanoTime difference is converted to milliseconds and printed with one decimal place.
        System.out.printf("totalElapsedMillis=%.1f%n", (System.nanoTime() - started) / 1_000_000.0);
    }

    private static String normalize(String value) {
        // Adds the default namespace to bare ids: "furnace" becomes "minecraft:furnace", while any
        // id containing a colon is kept as given.
        return value.contains(":") ? value : "minecraft:" + value;
    }

    private static void require(boolean condition, String message) {
        // Failing fast with an unchecked exception ends main with a stack trace and a nonzero exit
        // status.
        if (!condition) throw new IllegalStateException("SELF-TEST FAILED: " + message);
    }
}
