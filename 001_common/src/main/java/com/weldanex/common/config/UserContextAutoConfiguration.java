/*
 * Auto-configuration that takes effect only in servlet web applications and is ordered after
 * Jackson's auto-configuration, which supplies the ObjectMapper the aspect takes. It always adds
 * an MVC interceptor for every path. It adds the operation-log aspect only when an
 * OperationLogSink bean exists and AspectJ's Aspect annotation is on the classpath, and hands that
 * aspect the sink and the shared ObjectMapper.
 */
package com.weldanex.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.audit.OperLogAspect;
import com.weldanex.common.audit.OperationLogSink;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 用户上下文自动配置（仅 Servlet 业务服务）
 * <ul>
 *   <li>为所有路径注册 {@link UserContextInterceptor}，从网关请求头还原用户上下文</li>
 *   <li>存在 {@link OperationLogSink} Bean 时注册 {@link OperLogAspect}</li>
 * </ul>
 */
@AutoConfiguration(after = JacksonAutoConfiguration.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class UserContextAutoConfiguration {

    @Bean
    public WebMvcConfigurer userContextWebMvcConfigurer() {
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // The interceptor is created here with new rather than looked up, so it is not a
                // bean in the context.
                registry.addInterceptor(new UserContextInterceptor()).addPathPatterns("/**");
            }
        };
    }

    @Bean
    @ConditionalOnBean(OperationLogSink.class)
    @ConditionalOnClass(name = "org.aspectj.lang.annotation.Aspect")
    public OperLogAspect operLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
        return new OperLogAspect(operationLogSink, objectMapper);
    }
}
