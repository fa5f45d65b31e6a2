// Stand-in for Minecraft's net.minecraft.world.food.FoodData: only the members that the mod calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int m_38702_() { return foodLevel; }

    public void m_38705_(int foodLevel) { this.foodLevel = foodLevel; }

    public float m_38722_() { return saturationLevel; }

    public void m_38717_(float saturationLevel) { this.saturationLevel = saturationLevel; }

    public float m_150380_() { return exhaustionLevel; }

    public void m_150378_(float exhaustionLevel) { this.exhaustionLevel = exhaustionLevel; }
}
