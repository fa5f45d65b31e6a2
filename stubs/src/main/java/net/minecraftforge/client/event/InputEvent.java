// Stand-in for Forge's net.minecraftforge.client.event.InputEvent: client mouse input.
package net.minecraftforge.client.event;

public abstract class InputEvent extends net.minecraftforge.eventbus.api.Event {
    // The mouse wheel turned; cancelling keeps the game (hotbar) from using the scroll.
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta) {
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() {
            return scrollDelta;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
