/*
 * Keeps running counts of dispatched, completed, failed, retried and dead-lettered async tasks in
 * atomic longs, so many threads can increment them without locking, plus a mode label. Callers
 * bump counts through the record methods and read plain long copies through getSnapshot.
 */
package com.weldanex.common.async.monitor;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 异步任务监控指标。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AsyncTaskMetrics implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private final AtomicLong totalDispatched = new AtomicLong(0);
    private final AtomicLong totalCompleted = new AtomicLong(0);
    private final AtomicLong totalFailed = new AtomicLong(0);
    private final AtomicLong totalRetried = new AtomicLong(0);
    private final AtomicLong totalDeadLettered = new AtomicLong(0);
    
    private String mode;
    
    public void recordDispatch() {
        totalDispatched.incrementAndGet();
    }
    
    public void recordComplete() {
        totalCompleted.incrementAndGet();
    }
    
    public void recordFailure() {
        totalFailed.incrementAndGet();
    }
    
    public void recordRetry() {
        totalRetried.incrementAndGet();
    }
    
    public void recordDeadLetter() {
        totalDeadLettered.incrementAndGet();
    }
    
    /**
     * Each counter is read on its own, so under concurrent updates the totals need not match one
     * instant. Later increments do not change the returned copy.
     */
    public Snapshot getSnapshot() {
        return Snapshot.builder()
            .totalDispatched(totalDispatched.get())
            .totalCompleted(totalCompleted.get())
            .totalFailed(totalFailed.get())
            .totalRetried(totalRetried.get())
            .totalDeadLettered(totalDeadLettered.get())
            .mode(mode)
            .build();
    }
    
    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @Builder
    public static class Snapshot implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private long totalDispatched;
        private long totalCompleted;
        private long totalFailed;
        private long totalRetried;
        private long totalDeadLettered;
        private String mode;
    }
}
