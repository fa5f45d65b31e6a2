// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: only the members that the mod calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent { }
    public static class LoggingOut extends ClientPlayerNetworkEvent { }
}
