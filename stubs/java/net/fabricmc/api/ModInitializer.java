// Stand-in for the Fabric API (not the real one): the main entrypoint a mod implements.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
