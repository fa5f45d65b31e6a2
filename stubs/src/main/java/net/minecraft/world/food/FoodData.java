// Stand-in for Minecraft's net.minecraft.world.food.FoodData: only the members that the mod calls.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int m_38702_() { return foodLevel; }

    public void m_38705_(int foodLevel) { this.foodLevel = foodLevel; }

    public float m_38722_() { return saturationLevel; }

    public void m_38717_(float saturationLevel) { this.saturationLevel = saturationLevel; }

    public float m_150380_() { return exhaustionLevel; }

    public void m_150378_(float exhaustionLevel) { this.exhaustionLevel = exhaustionLevel; }

    // tick: each 4 exhaustion uses up a point of saturation, or of food once saturation is gone. A
    // hurt player heals by itself while food is 18 or more (fast, every 10 ticks, at full food with
    // saturation left; else 1 health every 80 ticks), and the healing exhausts it.
    public void tick(Player player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.m_21223_() > 0.0F && player.m_21223_() < player.m_21233_();
        if (hurt && foodLevel >= 20 && saturationLevel > 0.0F) {
            if (++tickTimer >= 10) {
                float amount = Math.min(saturationLevel, 6.0F);
                player.m_5634_(amount / 6.0F);
                exhaustionLevel += amount;
                tickTimer = 0;
            }
        } else if (hurt && foodLevel >= 18) {
            if (++tickTimer >= 80) {
                player.m_5634_(1.0F);
                exhaustionLevel += 6.0F;
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    // needsFood: below the full 20
    public boolean needsFood() { return foodLevel < 20; }

    // eat: food up to 20, saturation up to the food level
    public void eat(FoodProperties food) {
        foodLevel = Math.min(foodLevel + food.nutrition(), 20);
        saturationLevel = Math.min(saturationLevel + food.nutrition() * food.saturationModifier() * 2.0F, foodLevel);
    }
}
