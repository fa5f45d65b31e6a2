// Stand-in for Minecraft's net.minecraft.client.Options: only the members that the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    // hideGui (F1)
    public boolean f_92062_;
    // use item / aim: right mouse button
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    // drop the selected item: Q
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", InputConstants.Type.KEYSYM, 81, "key.categories.inventory");
    // toggle perspective: F5
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, 294, "key.categories.misc");
    // hotbar slots 1..9: keys 1..9
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int slot = 0; slot < f_92056_.length; slot++) {
            f_92056_[slot] = new KeyMapping("key.hotbar." + (slot + 1), InputConstants.Type.KEYSYM, 49 + slot,
                    "key.categories.inventory");
        }
    }

    // getCameraType
    public CameraType m_92176_() {
        return cameraType;
    }

    // setCameraType
    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }
}
