/*
 * Builds a per-request user context from gateway-forwarded headers before the handler runs, and
 * clears it once the request completes. preHandle logs the URI and every header starting with "x-"
 * or named Authorization, with the Authorization value masked. It then fills a UserContext and
 * stores it in UserContextHolder when X-User-Id is present. Without that header only warnings are
 * logged, and the request still proceeds with no user context. afterCompletion removes whatever
 * preHandle stored, so the two callbacks are paired.
 */
package com.weldanex.common.config;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.util.UserContextHeaderCodec;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 用户上下文拦截器
 * 自动从请求头中提取用户信息并设置到 UserContext
 */
public class UserContextInterceptor implements HandlerInterceptor {
    
    private static final Logger log = LoggerFactory.getLogger(UserContextInterceptor.class);
    
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String requestUri = request.getRequestURI();
        
        log.info("========== UserContextInterceptor 开始处理请求: {} ==========", requestUri);
        
        // 打印请求头
        log.info("打印所有请求头:");
        // Header names are lower-cased for comparison only, so "X-Foo" and "x-foo" are both logged
        // under their original names.
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String headerValue = request.getHeader(headerName);
            // 只打印 X- 开头的自定义头和 Authorization 头
            if (headerName.toLowerCase().startsWith("x-") || headerName.toLowerCase().equals("authorization")) {
                // Authorization 头只打印掩码，避免令牌进入日志
                log.info("  {}: {}", headerName, headerName.toLowerCase().equals("authorization") ? "***" : headerValue);
            }
        }
        
        // 从 Gateway 传递的请求头中提取用户信息
        String userId = request.getHeader("X-User-Id");
        log.info("提取 X-User-Id: {}", userId);
        
        // A missing or empty X-User-Id means no context is set. The other headers are copied as-is
        // and may be null, and the display name goes through the same codec that OperLogAspect
        // uses.
        if (userId != null && !userId.isEmpty()) {
            UserContext userContext = new UserContext();
            userContext.setUserId(userId);
            userContext.setAccount(request.getHeader("X-User-Account"));
            userContext.setRealName(UserContextHeaderCodec.decodeUserDisplayName(request.getHeader("X-User-Name")));
            userContext.setOrgId(request.getHeader("X-Org-Id"));
            userContext.setOrgName(request.getHeader("X-Org-Name"));
            userContext.setOrgCode(request.getHeader("X-Org-Code"));
            userContext.setDeptId(request.getHeader("X-Dept-Id"));
            userContext.setDeptName(request.getHeader("X-Dept-Name"));
            userContext.setDeptCode(request.getHeader("X-Dept-Code"));
            userContext.setUserType(request.getHeader("X-User-Type"));

            UserContextHolder.setContext(userContext);
            log.info("✅ 用户上下文设置成功: userId={}, account={}", userId, userContext.getAccount());
        } else {
            log.warn("❌ 未检测到 X-User-Id 请求头！请检查 Gateway 是否正确传递用户信息");
            log.warn("   可能的原因：");
            log.warn("   1. Gateway 未启动或未正确配置");
            log.warn("   2. Token 无效或已过期");
            log.warn("   3. 直接访问 med-auth 而未通过 Gateway");
        }
        
        log.info("========== UserContextInterceptor 处理完成 ==========");
        // Always true: a missing user does not block the request, and any access decision is left
        // to downstream code.
        return true;
    }
    
    /**
     * Spring calls this after the view and any exception handling, which clears the holder for
     * each request that passed preHandle.
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                                Object handler, Exception ex) {
        // 请求处理完成后清除用户上下文
        UserContextHolder.clear();
    }
}
