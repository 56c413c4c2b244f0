package com.weldanex.common.audit;

import lombok.Data;

/**
 * 操作日志记录，由 {@link OperLogAspect} 填充后交给 {@link OperationLogSink} 持久化。
 */
@Data
public class OperationLogRecord {

    /** 操作标题 */
    private String title;
    /** 业务类型 */
    private String businessType;
    /** 方法全名 */
    private String method;
    /** HTTP 方法 */
    private String requestMethod;
    /** 请求 URL */
    private String url;
    /** 客户端 IP */
    private String ip;
    /** User-Agent */
    private String userAgent;
    /** 操作人ID */
    private String operatorId;
    /** 操作人账号 */
    private String operatorAccount;
    /** 操作人姓名 */
    private String operatorName;
    /** 机构ID */
    private String orgId;
    /** 科室ID */
    private String deptId;
    /** 请求参数（已脱敏、截断） */
    private String requestParams;
    /** 返回结果（已脱敏、截断） */
    private String responseResult;
    /** 状态：SUCCESS / FAIL */
    private String status;
    /** 错误信息 */
    private String errorMsg;
    /** 耗时（毫秒） */
    private Long costTime;
}
