// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: how much fluid a block holds.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(0);

    private final int amount;

    private FluidState(int amount) {
        this.amount = amount;
    }

    public boolean m_76178_() {
        return amount == 0;
    }
}
