/*
 * Holds the in-memory bookkeeping shared by the dispatcher, the recovery service and the shutdown
 * handler: a map of in-flight tasks keyed by task id, and a dead letter list of tasks that gave
 * up. A task leaves the map when it succeeds or when it is moved to dead letter. Readers get
 * immutable snapshots, so they can iterate while the store keeps changing.
 */
package com.weldanex.common.async.consistency;

import com.weldanex.common.async.AsyncTask;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Provides task persistence using a local in-memory store
public class TaskPersistenceStore {

    private static final Logger log = LoggerFactory.getLogger(TaskPersistenceStore.class);

    // In-memory store for tasks pending dispatch
    private final ConcurrentMap<String, AsyncTask> pendingTasks = new ConcurrentHashMap<>();

    // Dead letter queue for failed tasks
    private final List<AsyncTask> deadLetterTasks = new CopyOnWriteArrayList<>();

    public void store(AsyncTask task) {
        // A second task with the same id replaces the first, so each id is tracked once.
        pendingTasks.put(task.getTaskId(), task);
        log.debug("[TaskPersistence] Stored task: taskId={}, taskType={}",
                task.getTaskId(), task.getTaskType());
    }

    public void remove(String taskId) {
        pendingTasks.remove(taskId);
        log.debug("[TaskPersistence] Removed task: taskId={}", taskId);
    }

    public void moveToDeadLetter(AsyncTask task) {
        pendingTasks.remove(task.getTaskId());
        // The list keeps duplicates, so adding the same task twice leaves two entries.
        deadLetterTasks.add(task);
        log.warn("[TaskPersistence] Moved task to dead letter: taskId={}, taskType={}",
                task.getTaskId(), task.getTaskType());
    }

    public void removeDeadLetter(AsyncTask task) {
        // Removes only the first entry equal to the task.
        deadLetterTasks.remove(task);
        log.debug("[TaskPersistence] Removed dead letter task: taskId={}", task.getTaskId());
    }

    public List<AsyncTask> getPendingTasks() {
        // The copy does not follow later changes, so callers may store or remove entries while
        // looping over it.
        return List.copyOf(pendingTasks.values());
    }

    public List<AsyncTask> getDeadLetterTasks() {
        return List.copyOf(deadLetterTasks);
    }

    public int getPendingCount() {
        return pendingTasks.size();
    }

    public int getDeadLetterCount() {
        return deadLetterTasks.size();
    }

    public void clearDeadLetters() {
        deadLetterTasks.clear();
        log.info("[TaskPersistence] Cleared dead letter tasks");
    }

    public boolean hasPendingTasks() {
        return !pendingTasks.isEmpty();
    }
}
