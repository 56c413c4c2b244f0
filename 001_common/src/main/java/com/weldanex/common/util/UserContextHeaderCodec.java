/*
 * Converts a display name to and from a header-safe form. Encoding prefixes "B64:" to unpadded
 * URL-safe Base64 of the UTF-8 bytes, and decoding reverses this only for prefixed values.
 */
package com.weldanex.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 将用户上下文中的显示名称编码为可放入 HTTP 头的形式。
 * 编码结果为 "B64:" 前缀加 UTF-8 字节的 URL 安全 Base64（无填充），仅含 ASCII。
 */
public final class UserContextHeaderCodec {

    private static final String PREFIX = "B64:";

    private UserContextHeaderCodec() {
    }

    public static String encodeUserDisplayName(String plain) {
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeUserDisplayName(String headerValue) {
        if (headerValue == null) {
            return null;
        }
        if (headerValue.isEmpty()) {
            return "";
        }
        // Values without the prefix, such as plain ASCII names, pass through unchanged.
        if (!headerValue.startsWith(PREFIX)) {
            return headerValue;
        }
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(headerValue.substring(PREFIX.length()));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return headerValue;
        }
    }
}
