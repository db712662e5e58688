// Stand-in for Minecraft (not the real game): a level, only as far as its seed.
package net.minecraft.server.level;

public class ServerLevel {
    private final long seed;

    public ServerLevel(long seed) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }
}
