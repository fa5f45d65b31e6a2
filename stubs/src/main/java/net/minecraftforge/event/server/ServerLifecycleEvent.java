// Stand-in for Forge's net.minecraftforge.event.server.ServerLifecycleEvent: only the members that the mod calls.
package net.minecraftforge.event.server;

public class ServerLifecycleEvent extends net.minecraftforge.eventbus.api.Event {
}
