// Stand-in for Minecraft (not the real game): a server with one world folder and no engine.
package net.minecraft.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A server with one world folder, an overworld made from the seed, and the pack repository of that
 * world's datapacks folder.
 */
public abstract class MinecraftServer {
    private final Path worldFolder;
    private final ServerLevel overworld;
    private final PackRepository packRepository;

    protected MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(seed);
        this.packRepository = new PackRepository(getWorldPath(LevelResource.DATAPACK_DIR));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    /** Reloads with the given packs; a folder pack without its pack.mcmeta fails the reload. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        for (String id : selectedIds) {
            if (id.startsWith("file/") && !Files.isRegularFile(
                    getWorldPath(LevelResource.DATAPACK_DIR).resolve(id.substring(5)).resolve("pack.mcmeta"))) {
                return CompletableFuture.failedFuture(new IllegalStateException("Pack " + id + " has no pack.mcmeta"));
            }
        }
        return CompletableFuture.completedFuture(null);
    }
}
