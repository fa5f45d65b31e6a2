// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: the local client logs in to or out of a server.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent { }

    public static class LoggingOut extends ClientPlayerNetworkEvent { }
}
