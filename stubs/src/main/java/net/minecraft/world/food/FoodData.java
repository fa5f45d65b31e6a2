// Stand-in for Minecraft's net.minecraft.world.food.FoodData: only the members that the mod calls.
package net.minecraft.world.food;

public class FoodData {
}
