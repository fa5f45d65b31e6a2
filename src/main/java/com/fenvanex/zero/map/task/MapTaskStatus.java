package com.fenvanex.zero.map.task;

/** Runtime status of an incremental map operation. */
public enum MapTaskStatus {
    /**
     * The manager never reads these directly; it relies on each task's terminal flag.
     */
    READING,
    RUNNING,
    PAUSED,
    WRITING,
    FINALIZING,
    COMPLETED,
    CANCELLED,
    FAILED
}
