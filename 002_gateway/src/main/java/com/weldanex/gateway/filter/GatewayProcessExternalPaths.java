package com.weldanex.gateway.filter;

import org.springframework.http.HttpHeaders;
import org.springframework.util.StringUtils;

/**
 * 网关对 med-process 对外接口的路径约定。
 * <p>
 * 不对 {@code /api/process} 整体做前缀放行，仅放行其对外接口路径。
 * </p>
 */
public final class GatewayProcessExternalPaths {

    private GatewayProcessExternalPaths() {}

    /**
     * 是否跳过门户 JWT。
     * <ul>
     *   <li>{@code /api/process/external/**}：外部调用，由 med-process 校验 X-App-Key / HMAC</li>
     *   <li>{@code .../external/execute} 或 {@code .../external/execute-multipart}（可带 context-path）：无门户 JWT</li>
     * </ul>
     *
     * @param path    请求路径（不含 query，若含 query 会先剥离再判断）
     * @param headers 可选；若带 {@code X-App-Key} 且 path 为 med-process 路径（{@code /api/process/} 或 {@code /process/} 开头）
     *                并含 {@code /external/execute}，亦视为对外写回（兜底；Key 由 med-process 校验，网关不校验）
     */
    public static boolean skipsPortalJwt(String path, HttpHeaders headers) {
        if (skipsPortalJwtByPathOnly(path)) {
            return true;
        }
        if (headers != null && StringUtils.hasText(headers.getFirst("X-App-Key"))) {
            String p = normalizePath(path);
            if (!p.startsWith("/")) {
                p = "/" + p;
            }
            if ((p.startsWith("/api/process/") || p.startsWith("/process/")) && p.contains("/external/execute")) {
                return true;
            }
        }
        return false;
    }

    /** 仅根据路径（剥离 query 后）判断是否属于对外免 JWT 路径 */
    public static boolean skipsPortalJwtByPathOnly(String path) {
        String p = normalizePath(path);
        if (p.isEmpty()) {
            return false;
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (p.startsWith("/api/process/external")) {
            return true;
        }
        // 无 /api 前缀的对外路径
        if (p.startsWith("/process/external")) {
            return true;
        }
        return p.endsWith("/external/execute") || p.endsWith("/external/execute-multipart");
    }

    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        int q = path.indexOf('?');
        return q >= 0 ? path.substring(0, q) : path;
    }
}
