// Stand-in for the Fabric API (not the real one): the client entrypoint a mod implements.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
