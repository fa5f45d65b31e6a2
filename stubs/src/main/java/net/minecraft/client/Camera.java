// Stand-in for Minecraft's net.minecraft.client.Camera: only the members that the mod calls.
// Sits at the eyes of the entity it follows, looking where that entity looks.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    public void setup(Entity entity, float partialTick) {
        position = entity.m_20299_(partialTick);
        yRot = entity.m_146908_();
        xRot = entity.m_146909_();
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
    }

    // getPosition
    public Vec3 m_90583_() {
        return position;
    }

    // rotation
    public Quaternionf m_253121_() {
        return rotation;
    }

    // getYRot
    public float m_90590_() {
        return yRot;
    }
}
