// Stand-in for Create's com.simibubi.create.content.contraptions.AssemblyException: why an assembly failed, as shown to players.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.chat.Component;

public class AssemblyException extends Exception {
    public final Component component;

    public AssemblyException(String message) {
        super(message);
        this.component = Component.m_237113_(message);
    }
}
