// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only the members that the mod calls.
package net.minecraft.world.effect;

/** A kind of status effect, known by its name. */
public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
