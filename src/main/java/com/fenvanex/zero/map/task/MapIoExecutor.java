package com.fenvanex.zero.map.task;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread that snapshot files are read and written on, so the server tick never
 * waits on disk. Tasks run in submission order. The thread is a daemon, so it never keeps a
 * stopping server alive.
 */
final class MapIoExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FenvanexZERO map I/O");
        thread.setDaemon(true);
        return thread;
    });

    private MapIoExecutor() {
    }

    static Executor executor() {
        return EXECUTOR;
    }
}
