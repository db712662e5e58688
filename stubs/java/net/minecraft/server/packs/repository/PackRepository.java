// Stand-in for Minecraft (not the real game): the world's data packs, "vanilla" and one
// "file/<folder>" per folder of the world's datapacks folder.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Lists vanilla plus one file/ pack per folder in the datapacks folder, and keeps the selected
 * ids, with vanilla selected from the start.
 */
public class PackRepository {
    private final Path datapacks;
    private final Set<String> available = new LinkedHashSet<>(List.of("vanilla"));
    private final List<String> selected = new ArrayList<>(List.of("vanilla"));

    public PackRepository(Path datapacks) {
        this.datapacks = datapacks;
    }

    public void reload() {
        available.retainAll(Set.of("vanilla"));
        if (!Files.isDirectory(datapacks)) return;
        try (Stream<Path> folders = Files.list(datapacks)) {
            folders.filter(Files::isDirectory).sorted().forEach(folder -> available.add("file/" + folder.getFileName()));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public boolean addPack(String id) {
        if (!available.contains(id) || selected.contains(id)) return false;
        selected.add(id);
        return true;
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }
}
