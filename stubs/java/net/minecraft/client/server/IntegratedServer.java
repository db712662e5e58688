// Stand-in for Minecraft (not the real game): the server of a singleplayer world.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder, long seed) {
        super(worldFolder, seed);
    }
}
