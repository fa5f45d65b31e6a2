// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: the menu over a chest's slots.
package net.minecraft.world.inventory;

import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

public class ChestMenu extends AbstractContainerMenu {
    private final BaseContainerBlockEntity container;

    public ChestMenu(BaseContainerBlockEntity container) {
        this.container = container;
    }
}
