// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext: the mod being loaded and the configs it registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();
    private String activeNamespace;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    // The loader names the mod it is about to construct; the mod then counts as loaded.
    public void setActiveNamespace(String modId) {
        activeNamespace = modId;
        ModList.get().add(modId);
    }

    public String getActiveNamespace() {
        return activeNamespace;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, activeNamespace + "-" + type.name().toLowerCase() + ".toml"));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
