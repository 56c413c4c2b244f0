/*
 * Writes document-access audit events as INFO lines through SLF4J, with one method for access
 * outcomes and one for denials that carry a reason. The values are only interpolated into the log
 * message.
 */
package com.weldanex.common.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 审计日志客户端，记录档案访问操作，仅输出本地日志 */
@Deprecated
public class AuditLogClient {

    private static final Logger log = LoggerFactory.getLogger(AuditLogClient.class);

    public void logAccess(String docId, String userId, String accessType, String accessResult, String ipAddress) {
        log.info("[审计] docId={}, userId={}, accessType={}, result={}, ip={}", docId, userId, accessType, accessResult, ipAddress);
    }

    /** 访问拒绝日志 */
    public void logAccessDenied(String docId, String userId, String accessType, String ipAddress, String denyReason) {
        log.info("[审计-拒绝] docId={}, userId={}, accessType={}, ip={}, reason={}", docId, userId, accessType, ipAddress, denyReason);
    }
}
