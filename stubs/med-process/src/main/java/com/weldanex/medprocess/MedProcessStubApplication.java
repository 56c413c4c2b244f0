package com.weldanex.medprocess;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-in for the platform's med-process service (not part of this project). It depends on med-common like
 * a real service, so the library's auto-configuration puts UserContextInterceptor in front of it.
 */
@SpringBootApplication
public class MedProcessStubApplication {

    public static void main(String[] args) {
        SpringApplication.run(MedProcessStubApplication.class, args);
    }
}
