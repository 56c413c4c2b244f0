package com.weldanex.medprocess;

import com.weldanex.common.audit.OperationLogSink;

import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Stand-in for the platform's med-process service (not part of this project). It depends on med-common like
 * a real service, so the library's auto-configuration puts UserContextInterceptor in front of it.
 */
@SpringBootApplication
public class MedProcessStubApplication {

    public static void main(String[] args) {
        SpringApplication.run(MedProcessStubApplication.class, args);
    }

    /** Writes each @OperLog record to the log. */
    @Bean
    public OperationLogSink operationLogSink() {
        return record -> LoggerFactory.getLogger("OperLog").info("{}", record);
    }
}
