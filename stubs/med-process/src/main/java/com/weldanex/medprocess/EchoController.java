package com.weldanex.medprocess;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Stand-in endpoint: answers with what arrived, and with the user UserContextHolder holds meanwhile. */
@RestController
public class EchoController {

    @RequestMapping({"/process/**", "/api/process/external/**"})
    public Map<String, Object> echo(HttpServletRequest request) {
        Map<String, Object> headers = new LinkedHashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            String lower = name.toLowerCase();
            if (lower.startsWith("x-user-") || lower.startsWith("x-org-") || lower.startsWith("x-dept-")) {
                headers.put(name, request.getHeader(name));
            }
        }
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", request.getMethod());
        echo.put("path", request.getRequestURI());
        echo.put("query", request.getQueryString());
        echo.put("headers", headers);
        UserContext user = UserContextHolder.getContext();
        Map<String, Object> holder = null;
        if (user != null) {
            holder = new LinkedHashMap<>();
            holder.put("userId", user.getUserId());
            holder.put("account", user.getAccount());
            holder.put("realName", user.getRealName());
        }
        echo.put("user", holder);
        return echo;
    }
}
