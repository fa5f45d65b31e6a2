package com.fenvanex.zero.mode.convoy.map;

/**
 * Правила ожидания загрузки чанков для карты конвоя: готовность после прогрева,
 * таймаут ожидания и допустимый размер набора чанков.
 */
public final class ConvoyChunkResidencyRules {
    public static final int WARMUP_TICKS = 2;
    public static final int READY_TIMEOUT_TICKS = 200;
    public static final int MAX_CHUNKS = 4096;

    private ConvoyChunkResidencyRules() {
    }

    /**
     * Ready needs every required chunk resident and at least WARMUP_TICKS elapsed. When required
     * is 0, it is never ready.
     */
    public static boolean ready(int required, int resident, int elapsedTicks) {
        return required > 0 && resident >= required && elapsedTicks >= WARMUP_TICKS;
    }

    /**
     * The comparison is strict, so with a 200-tick limit the timeout is first reported at tick
     * 201.
     */
    public static boolean timedOut(int required, int resident, int elapsedTicks) {
        return required > 0 && resident < required && elapsedTicks > READY_TIMEOUT_TICKS;
    }

    public static boolean safeSize(int chunkCount) {
        return chunkCount > 0 && chunkCount <= MAX_CHUNKS;
    }
}
