// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: what eating an item gives.
package net.minecraft.world.food;

/** The food points an item restores and its saturation modifier (saturation gained = nutrition × modifier × 2). */
public record FoodProperties(int nutrition, float saturationModifier) {
}
