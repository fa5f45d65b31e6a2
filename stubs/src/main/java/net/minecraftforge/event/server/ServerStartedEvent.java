// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent: only the members that the mod calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent extends ServerLifecycleEvent {
}
