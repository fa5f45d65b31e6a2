// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: the menu over a chest's slots.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
}
