/*
 * Contract for a named, switchable unit that reports its lifecycle status.
 */
package com.fenvanex.zero.module;

public interface FenvanexModule {
    String id();

    String displayName();

    ModuleStatus status();

    void start();

    void stop();
}
