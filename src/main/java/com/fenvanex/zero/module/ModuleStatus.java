/*
 * States that AbstractFenvanexModule records as start and stop run.
 */
package com.fenvanex.zero.module;

public enum ModuleStatus {
    REGISTERED,
    RUNNING,
    DISABLED,
    STOPPED,
    FAILED
}
