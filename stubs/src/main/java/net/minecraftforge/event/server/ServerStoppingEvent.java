// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent: only the members that the mod calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends ServerLifecycleEvent {
}
