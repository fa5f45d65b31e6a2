// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: only the members that the mod calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A level's SavedData by name, loaded from FOLDER/NAME.dat on first use and kept in memory after. */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);

    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The cached data, else the data read from its file with the loader, else (no or unreadable file) a new one from the factory. */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        @SuppressWarnings("unchecked")
        T cached = (T) cache.get(name);
        if (cached != null) return cached;
        File file = file(name);
        T data = null;
        if (file.isFile()) {
            try {
                data = loader.apply(NbtIo.m_128937_(file).m_128469_("data"));
            } catch (IOException exception) {
                LOGGER.error("Error loading saved data: {}", name, exception);
            }
        }
        if (data == null) data = factory.get();
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data to its file. */
    public void m_78151_() {
        try {
            Files.createDirectories(folder);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not create " + folder, exception);
        }
        cache.forEach((name, data) -> data.m_77757_(file(name)));
    }

    private File file(String name) {
        return folder.resolve(name + ".dat").toFile();
    }
}
