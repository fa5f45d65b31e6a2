// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: only the members that the mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    // Shapes buffer nothing; text drawn into the world is buffered with its place until endBatch
    // submits it, and what was submitted is kept for the launcher to print.
    public class BufferSource implements MultiBufferSource {
        private final List<WorldText> buffered = new ArrayList<>();
        private final List<WorldText> drawn = new ArrayList<>();

        public void add(WorldText text) {
            buffered.add(text);
        }

        // endBatch: submits what was buffered
        public void m_109911_() {
            drawn.addAll(buffered);
            buffered.clear();
        }

        // The text submitted since the last call.
        public List<WorldText> takeDrawn() {
            List<WorldText> taken = List.copyOf(drawn);
            drawn.clear();
            return taken;
        }
    }

    // Text drawn in the world, with the place of its centre relative to the camera.
    record WorldText(String text, double x, double y, double z) {
    }
}
