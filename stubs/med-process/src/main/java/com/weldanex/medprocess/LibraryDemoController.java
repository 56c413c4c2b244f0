package com.weldanex.medprocess;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.weldanex.common.async.AsyncTask;
import com.weldanex.common.async.AsyncTaskDispatcher;
import com.weldanex.common.async.AsyncTaskProperties;
import com.weldanex.common.async.consistency.TaskPersistenceStore;
import com.weldanex.common.async.consistency.TaskRecoveryService;
import com.weldanex.common.async.monitor.AsyncTaskMonitor;
import com.weldanex.common.audit.OperLog;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.jackson.FlexibleLocalDateTimeDeserializer;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** Example endpoints showing med-common's async tasks, @OperLog and the flexible date field. */
@RestController
public class LibraryDemoController {

    private final AsyncTaskDispatcher dispatcher;
    private final AsyncTaskProperties properties;
    private final AsyncTaskMonitor monitor;
    private final TaskPersistenceStore persistenceStore;
    private final TaskRecoveryService recoveryService;

    public LibraryDemoController(AsyncTaskDispatcher dispatcher, AsyncTaskProperties properties, AsyncTaskMonitor monitor,
                                 TaskPersistenceStore persistenceStore, TaskRecoveryService recoveryService) {
        this.dispatcher = dispatcher;
        this.properties = properties;
        this.monitor = monitor;
        this.persistenceStore = persistenceStore;
        this.recoveryService = recoveryService;
    }

    /** Body: {@code {"type":"demo.echo","payload":{...}}}; the task gets the configured med.async.retry.max-retries. */
    @PostMapping("/process/tasks")
    public Map<String, Object> dispatch(@RequestBody Map<String, Object> body) {
        AsyncTask task = AsyncTask.of((String) body.get("type"), body.get("payload"), properties.getRetry().getMaxRetries());
        dispatcher.dispatch(task);
        return Map.of("taskId", task.getTaskId(), "mode", dispatcher.getMode());
    }

    @GetMapping("/process/tasks/stats")
    public Map<String, Object> stats() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("metrics", monitor.getSnapshot());
        stats.put("pending", persistenceStore.getPendingCount());
        stats.put("deadLetters", persistenceStore.getDeadLetterCount());
        return stats;
    }

    @PostMapping("/process/tasks/dead-letters/retry")
    public Map<String, Object> retryDeadLetters() {
        recoveryService.retryDeadLetterTasks();
        return stats();
    }

    /** A medical record as a client saves it; visitTime takes the flexible date forms. */
    public record RecordForm(String patientName, String password,
                             @JsonDeserialize(using = FlexibleLocalDateTimeDeserializer.class) LocalDateTime visitTime) {
    }

    @OperLog(title = "保存病历", businessType = "INSERT", saveResponse = true)
    @PostMapping("/process/records/save")
    public Map<String, Object> save(@RequestBody RecordForm form) {
        return Map.of("saved", form.patientName(), "visitTime", String.valueOf(form.visitTime()),
                "by", String.valueOf(UserContextHolder.getUserId()));
    }

    @OperLog(title = "删除病历", businessType = "DELETE")
    @DeleteMapping("/process/records/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        throw new BizException(ErrorCode.DOC_NOT_FOUND, "record " + id + " not found");
    }

    @ExceptionHandler(BizException.class)
    public Map<String, Object> bizError(BizException e) {
        return Map.of("code", e.getErrorCode().getCode(), "msg", e.getMessage());
    }
}
