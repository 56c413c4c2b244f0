/*
 * Writes an audit record for each call to an OperLog-annotated method that this aspect intercepts,
 * whether the call returns or throws. The around advice runs the target and keeps its result or
 * throwable, then calls persist from a finally block. persist builds an OperationLogRecord from
 * the annotation, the current servlet request, the UserContextHolder context and gateway headers,
 * and hands it to the injected OperationLogSink. Operator fields are filled in a fixed order:
 * context values first, then headers for fields still blank, then the account as a fallback name.
 * Arguments and responses have sensitive JSON values masked before they are truncated.
 */
package com.weldanex.common.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.util.UserContextHeaderCodec;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * {@link OperLog} 切面：环绕通知，无论成功/失败均写审计（含耗时）。
 */
@Aspect
public class OperLogAspect {

    private static final Logger log = LoggerFactory.getLogger(OperLogAspect.class);

    /**
     * Length caps applied through truncatePlain. A capped value can end up 14 characters longer
     * because of the "...(truncated)" suffix.
     */
    private static final int MAX_TITLE = 100;
    private static final int MAX_METHOD = 200;
    private static final int MAX_URL = 500;
    private static final int MAX_PARAMS = 2000;
    private static final int MAX_RESPONSE = 1000;
    private static final int MAX_ERROR = 500;
    private static final int MAX_USER_AGENT = 500;

    /**
     * Keys are matched case-insensitively but only as a whole quoted key, so "userPassword" is
     * left untouched while "Password" is masked.
     */
    private static final String[] SENSITIVE_JSON_KEYS = {
            "password", "newPassword", "oldPassword", "token", "accessToken", "refreshToken",
            "secret", "authorization", "verifyCode", "smsCode", "captcha", "idCard", "idCardNo"
    };

    private final OperationLogSink operationLogSink;
    private final ObjectMapper objectMapper;

    public OperLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
        this.operationLogSink = operationLogSink;
        this.objectMapper = objectMapper;
    }

    /**
     * The original result is returned or the original throwable rethrown. Because persist runs in
     * finally, both paths are recorded, and an Exception raised while recording is only logged as
     * a warning, so it does not replace the caller's outcome.
     */
    @Around("@annotation(operLog)")
    public Object around(ProceedingJoinPoint pjp, OperLog operLog) throws Throwable {
        long start = System.currentTimeMillis();
        Object result = null;
        Throwable thrown = null;
        try {
            result = pjp.proceed();
            return result;
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            try {
                persist(pjp, operLog, start, result, thrown);
            } catch (Exception ex) {
                log.warn("写入操作日志失败: {}", ex.toString());
            }
        }
    }

    /**
     * Request-derived fields (method, URL, IP, User-Agent) stay unset when no servlet request is
     * bound to the current thread.
     */
    private void persist(ProceedingJoinPoint pjp, OperLog operLog, long start, Object result, Throwable thrown) {
        MethodSignature sig = (MethodSignature) pjp.getSignature();
        HttpServletRequest req = currentRequest();
        OperationLogRecord entity = new OperationLogRecord();
        entity.setTitle(truncatePlain(operLog.title(), MAX_TITLE));
        // Fixed caps here (20, 10, 50, 100) keep each field within its own limit, separate from
        // the named constants.
        entity.setBusinessType(truncatePlain(operLog.businessType(), 20));
        entity.setMethod(truncatePlain(sig.getDeclaringTypeName() + "." + sig.getName() + "()", MAX_METHOD));
        if (req != null) {
            entity.setRequestMethod(truncatePlain(req.getMethod(), 10));
            entity.setUrl(truncatePlain(req.getRequestURI(), MAX_URL));
            entity.setIp(truncatePlain(resolveClientIp(req), 50));
            entity.setUserAgent(truncatePlain(req.getHeader("User-Agent"), MAX_USER_AGENT));
        }
        UserContext ctx = UserContextHolder.getContext();
        if (ctx != null) {
            if (StringUtils.hasText(ctx.getUserId())) {
                entity.setOperatorId(truncatePlain(ctx.getUserId(), 50));
            }
            if (StringUtils.hasText(ctx.getAccount())) {
                entity.setOperatorAccount(truncatePlain(ctx.getAccount(), 50));
            }
            if (StringUtils.hasText(ctx.getRealName())) {
                entity.setOperatorName(truncatePlain(ctx.getRealName(), 100));
            }
            if (StringUtils.hasText(ctx.getOrgId())) {
                entity.setOrgId(truncatePlain(ctx.getOrgId(), 50));
            }
            if (StringUtils.hasText(ctx.getDeptId())) {
                entity.setDeptId(truncatePlain(ctx.getDeptId(), 50));
            }
        }
        // Headers are applied after the context so that context values win. Normalization runs
        // last so the account fallback can use an account from either source.
        fillOperatorFromHeaders(entity, req);
        normalizeOperatorDisplay(entity);
        entity.setRequestParams(maskAndTruncate(serializeArgs(pjp.getArgs()), MAX_PARAMS));
        // Measured after argument serialization, so the cost covers the target call plus record
        // assembly up to this point.
        entity.setCostTime(System.currentTimeMillis() - start);

        if (thrown == null) {
            entity.setStatus("SUCCESS");
            // A response is stored only on success, only when the annotation sets saveResponse,
            // and only for a non-null result.
            if (operLog.saveResponse() && result != null) {
                entity.setResponseResult(buildResponseSnippet(result));
            }
        } else {
            entity.setStatus("FAIL");
            // A throwable without a message is recorded by its simple class name, for example
            // "NullPointerException".
            String msg = thrown.getMessage() != null ? thrown.getMessage() : thrown.getClass().getSimpleName();
            entity.setErrorMsg(truncatePlain(msg, MAX_ERROR));
        }

        operationLogSink.save(entity);
    }

    /**
     * Gateway 转发头补全；{@code X-User-Name} 经 {@link UserContextHeaderCodec} 解码。
     * 已有 {@link UserContextHolder} 时以上下文为准，仅补充空字段。
     */
    private void fillOperatorFromHeaders(OperationLogRecord entity, HttpServletRequest req) {
        if (req == null) {
            return;
        }
        if (!StringUtils.hasText(entity.getOperatorId())) {
            String v = firstNonBlank(req.getHeader("X-User-Id"), req.getHeader("X-User-ID"));
            if (StringUtils.hasText(v)) {
                entity.setOperatorId(truncatePlain(v.trim(), 50));
            }
        }
        if (!StringUtils.hasText(entity.getOperatorAccount())) {
            String v = req.getHeader("X-User-Account");
            if (StringUtils.hasText(v)) {
                entity.setOperatorAccount(truncatePlain(v.trim(), 50));
            }
        }
        if (!StringUtils.hasText(entity.getOperatorName())) {
            String raw = req.getHeader("X-User-Name");
            if (StringUtils.hasText(raw)) {
                // If decoding yields blank text, the name stays empty and normalizeOperatorDisplay
                // may then fill it from the account.
                String decoded = UserContextHeaderCodec.decodeUserDisplayName(raw.trim());
                if (StringUtils.hasText(decoded)) {
                    entity.setOperatorName(truncatePlain(decoded, 100));
                }
            }
        }
        if (!StringUtils.hasText(entity.getOrgId())) {
            String v = req.getHeader("X-Org-Id");
            if (StringUtils.hasText(v)) {
                entity.setOrgId(truncatePlain(v.trim(), 50));
            }
        }
        if (!StringUtils.hasText(entity.getDeptId())) {
            String v = req.getHeader("X-Dept-Id");
            if (StringUtils.hasText(v)) {
                entity.setDeptId(truncatePlain(v.trim(), 50));
            }
        }
    }

    /**
     * Returns the chosen value untrimmed (callers trim it), or null when both values are blank.
     */
    private static String firstNonBlank(String first, String second) {
        if (StringUtils.hasText(first)) {
            return first;
        }
        if (StringUtils.hasText(second)) {
            return second;
        }
        return null;
    }

    /** 无姓名但有账号时，以账号作为操作人姓名。 */
    private void normalizeOperatorDisplay(OperationLogRecord entity) {
        if (!StringUtils.hasText(entity.getOperatorName()) && StringUtils.hasText(entity.getOperatorAccount())) {
            entity.setOperatorName(truncatePlain(entity.getOperatorAccount(), 100));
        }
    }

    /**
     * ResponseEntity results are replaced by a marker and not serialized. Other results are
     * serialized, masked and capped at MAX_RESPONSE, with "[unserializable]" used when Jackson
     * fails.
     */
    private String buildResponseSnippet(Object result) {
        if (result instanceof ResponseEntity) {
            return "[ResponseEntity]";
        }
        try {
            return maskAndTruncate(objectMapper.writeValueAsString(result), MAX_RESPONSE);
        } catch (JsonProcessingException e) {
            return "[unserializable]";
        }
    }

    /**
     * Returns null when no request attributes are bound, or when the bound attributes are not
     * servlet-based and the cast throws.
     */
    private HttpServletRequest currentRequest() {
        try {
            ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            return attrs != null ? attrs.getRequest() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefers the first X-Forwarded-For entry, then X-Real-IP, then the socket address. For
     * example, "a, b" yields "a".
     */
    private String resolveClientIp(HttpServletRequest req) {
        String forwarded = req.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            int comma = forwarded.indexOf(',');
            // A header that starts with a comma (index 0) is not split, so ",b" is returned whole
            // after trimming.
            String first = comma > 0 ? forwarded.substring(0, comma) : forwarded;
            return first.trim();
        }
        String realIp = req.getHeader("X-Real-IP");
        if (StringUtils.hasText(realIp)) {
            return realIp.trim();
        }
        // Falls back to an empty string rather than null when the remote address is unavailable.
        return req.getRemoteAddr() != null ? req.getRemoteAddr() : "";
    }

    /**
     * Servlet request, response and BindingResult arguments are dropped. Multipart files are
     * reduced to their original filenames, and null arguments are kept as JSON null.
     */
    private String serializeArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return "";
        }
        List<Object> list = new ArrayList<>();
        for (Object arg : args) {
            if (arg == null) {
                list.add(null);
                continue;
            }
            if (arg instanceof HttpServletRequest || arg instanceof HttpServletResponse || arg instanceof BindingResult) {
                continue;
            }
            if (arg instanceof MultipartFile) {
                MultipartFile mf = (MultipartFile) arg;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("multipartFile", mf.getOriginalFilename());
                list.add(m);
                continue;
            }
            if (arg instanceof MultipartFile[]) {
                List<String> names = new ArrayList<>();
                for (MultipartFile mf : (MultipartFile[]) arg) {
                    if (mf != null) {
                        names.add(mf.getOriginalFilename());
                    }
                }
                Map<String, Object> filesMap = new LinkedHashMap<>();
                filesMap.put("multipartFiles", names);
                list.add(filesMap);
                continue;
            }
            list.add(arg);
        }
        // Empty only when every argument was dropped, which is recorded the same as having no
        // arguments. A single null argument still gives "[null]".
        if (list.isEmpty()) {
            return "";
        }
        try {
            return objectMapper.writeValueAsString(list);
        } catch (JsonProcessingException e) {
            // If Jackson cannot serialize an argument, the list's toString is used so the record
            // still gets some parameter text.
            return String.valueOf(list);
        }
    }

    /**
     * Masking runs before truncation because a cut value would lose its closing quote and no
     * longer match the string pattern.
     */
    private String maskAndTruncate(String raw, int maxLen) {
        if (raw == null || raw.isEmpty()) {
            return raw;
        }
        String s = maskSensitiveJson(raw);
        return truncatePlain(s, maxLen);
    }

    private String maskSensitiveJson(String s) {
        String out = s;
        for (String key : SENSITIVE_JSON_KEYS) {
            // Matches a quoted string value that may contain backslash escapes. For example,
            // "token":"a\"b" has its whole value replaced, not just the part up to the escaped
            // quote.
            String stringPattern = "(?i)\"" + Pattern.quote(key) + "\"\\s*:\\s*\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\"";
            out = out.replaceAll(stringPattern, "\"" + key + "\":\"***\"");
            // Also masks unsigned numbers, so "smsCode": 123456 becomes "smsCode":"***". The
            // replacement writes the key as spelled in the list, so "TOKEN" comes out as "token".
            String numberPattern = "(?i)\"" + Pattern.quote(key) + "\"\\s*:\\s*[0-9]+(\\.[0-9]+)?";
            out = out.replaceAll(numberPattern, "\"" + key + "\":\"***\"");
        }
        return out;
    }

    /**
     * Returns null for null input and the input unchanged at or under the cap. For example, 105
     * characters with max 100 keep the first 100 and append "...(truncated)".
     */
    private static String truncatePlain(String s, int max) {
        if (s == null) {
            return null;
        }
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max) + "...(truncated)";
    }
}
