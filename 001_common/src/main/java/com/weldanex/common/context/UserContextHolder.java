/*
 * Holds the current user's UserContext in a static TransmittableThreadLocal, which, unlike a plain
 * ThreadLocal, can carry the value into tasks handed to pooled threads through the TTL library.
 * setContext must run before the getters, and clear should follow each unit of work, since a
 * reused thread otherwise keeps the previous user. Every shortcut returns null, or false for the
 * role checks, when no context is set.
 */
package com.weldanex.common.context;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * 用户上下文持有者 — TransmittableThreadLocal 封装
 */
public final class UserContextHolder {

    private UserContextHolder() {
    }

    private static final TransmittableThreadLocal<UserContext> CONTEXT =
            new TransmittableThreadLocal<>();

    public static void setContext(UserContext context) {
        CONTEXT.set(context);
    }

    public static UserContext getContext() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }

    public static String getUserId() {
        UserContext ctx = getContext();
        return ctx != null ? ctx.getUserId() : null;
    }

    public static String getOrgId() {
        UserContext ctx = getContext();
        return ctx != null ? ctx.getOrgId() : null;
    }

    public static String getDeptId() {
        UserContext ctx = getContext();
        return ctx != null ? ctx.getDeptId() : null;
    }

    public static boolean isDoctor() {
        UserContext ctx = getContext();
        return ctx != null && ctx.isDoctor();
    }

    public static boolean isPatient() {
        UserContext ctx = getContext();
        return ctx != null && ctx.isPatient();
    }

    public static boolean isAdmin() {
        UserContext ctx = getContext();
        return ctx != null && ctx.isAdmin();
    }
}
