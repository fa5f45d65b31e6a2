// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: only the members that the mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public class BufferSource implements MultiBufferSource {
        // endBatch: submits what was buffered; nothing is buffered here
        public void m_109911_() {
        }
    }
}
