/*
 * Defines the fixed set of result codes, each pairing a numeric code with a Chinese message,
 * grouped by module into numeric blocks marked by the section comments. The number is read through
 * getCode and the text through getMsg. Every code listed is distinct, including SUCCESS at 200,
 * which sits outside all the error blocks.
 */
package com.weldanex.common.result;

/**
 * 错误码枚举
 * 按模块分配错误码段
 */
public enum ErrorCode {

    /** 成功 */
    SUCCESS(200, "success"),

    // ======== 10000-19999 请求参数错误 ========
    PARAM_ERROR(14001, "参数错误"),
    PARAM_MISSING(14002, "必填参数缺失"),
    PARAM_FORMAT_ERROR(14003, "参数格式错误"),
    JSON_PARSE_ERROR(14004, "JSON解析错误"),

    // ======== 20000-29999 认证/授权错误 ========
    AUTH_UNAUTHORIZED(24001, "未登录或登录已过期"),
    AUTH_TOKEN_INVALID(24002, "Token无效"),
    AUTH_TOKEN_EXPIRED(24003, "Token已过期"),
    AUTH_LOGIN_FAILED(24004, "登录失败，用户名或密码错误"),
    AUTH_ACCOUNT_DISABLED(24005, "账号已被禁用"),
    AUTH_PASSWORD_ERROR(24006, "密码错误"),
    FORBIDDEN(24007, "禁止访问，权限不足"),

    // ======== 30000-34999 权限访问错误 ========
    PERM_DENIED(34001, "无权限访问"),
    PERM_DOC_DENIED(34002, "无权限访问该文档"),
    PERM_DOWNLOAD_DENIED(34003, "无下载权限"),
    PERM_PRINT_DENIED(34004, "无打印权限"),
    PERM_EXPIRED(34005, "授权已过期"),
    PERM_DEPT_MISMATCH(34006, "科室权限不匹配"),

    // ======== 40000-44999 文档操作错误 ========
    DOC_NOT_FOUND(44001, "文档不存在"),
    DOC_ALREADY_EXISTS(44002, "文档已存在"),
    DOC_ARCHIVE_FAILED(44003, "文档归档失败"),
    DOC_CONVERT_FAILED(44004, "文档转换失败"),
    DOC_UPLOAD_FAILED(44005, "文档上传失败"),
    DOC_DOWNLOAD_FAILED(44006, "文档下载失败"),
    DOC_DELETE_FAILED(44007, "文档删除失败"),
    DOC_EXTRACT_FAILED(44008, "文档提取失败"),

    // ======== 45000-45999 存储服务错误 ========
    STORAGE_DOWN(45001, "存储服务不可用"),
    STORAGE_UPLOAD_FAILED(45002, "存储上传失败"),
    STORAGE_DOWNLOAD_FAILED(45003, "存储下载失败"),
    STORAGE_ENCRYPT_FAILED(45004, "文件加密失败"),
    STORAGE_DECRYPT_FAILED(45005, "文件解密失败"),
    STORAGE_HASH_MISMATCH(45006, "文件哈希校验失败，文件可能被篡改"),

    // ======== 46000-46999 检索服务错误 ========
    ES_SEARCH_ERROR(46001, "检索服务异常"),
    ES_INDEX_ERROR(46002, "索引创建失败"),
    ES_SYNC_ERROR(46003, "数据同步失败"),

    // ======== 47000-47999 向量化处理错误 ========
    VECTOR_PROCESS_ERROR(47001, "向量化处理失败"),
    VECTOR_MODEL_ERROR(47002, "向量模型调用失败"),

    // ======== 48000-48999 ESB/外部接口错误 ========
    ESB_SEND_FAILED(48001, "ESB发送失败"),
    ESB_RECEIVE_FAILED(48002, "ESB接收失败"),
    ESB_DECRYPT_FAILED(48003, "ESB解密失败"),
    ESB_HASH_VERIFY_FAILED(48004, "ESB报文校验失败，数据可能被篡改"),
    ESB_TARGET_ORG_NOT_FOUND(48005, "目标机构不存在"),
    /**
     * Foreign-hospital access errors use the 481xx sub-block, which leaves 48001-48099 for ESB
     * transport errors such as 48005.
     */
    FOREIGN_TOKEN_INVALID(48101, "外院访问令牌不存在或已过期"),
    FOREIGN_DOC_FETCH_ERROR(48102, "获取外院文档失败"),

    // ======== 49000-49999 任务调度错误 ========
    TASK_EXECUTE_FAILED(49001, "任务执行失败"),
    TASK_SCHEDULE_ERROR(49002, "任务调度异常"),
    TASK_HANDLER_NOT_FOUND(49003, "任务处理器未注册"),
    TASK_DISPATCH_FAILED(49004, "任务分发失败"),
    TASK_RETRY_EXHAUSTED(49005, "任务重试次数已耗尽"),
    TASK_QUEUE_FULL(49006, "任务队列已满"),

    // ======== 54000-54999 主数据管理错误 ========
    PATIENT_NOT_FOUND(54001, "患者不存在"),
    PATIENT_DUPLICATE(54002, "患者已存在，请勿重复建档"),
    USER_NOT_FOUND(54003, "用户不存在"),
    ORG_NOT_FOUND(54004, "机构不存在"),
    DEPT_NOT_FOUND(54005, "科室不存在"),
    DOCTOR_NOT_FOUND(54006, "医生不存在"),
    DOCTOR_DEPT_EXISTS(54007, "医生已在该科室中"),
    DOCTOR_DEPT_NOT_FOUND(54008, "医生不在该科室中"),
    ORG_HAS_CHILDREN(54009, "存在子机构，无法删除"),
    ORG_HAS_DEPTS(54010, "机构下存在科室，无法删除"),
    DEPT_HAS_DOCTORS(54011, "科室下存在医生，无法删除"),
    PRIMARY_DEPT_REQUIRED(54012, "必须指定一个主部门"),
    CANNOT_REMOVE_PRIMARY_DEPT(54013, "不能移除主部门，请先变更主部门"),
    ORG_CIRCULAR_REFERENCE(54014, "组织层级存在循环引用"),

    // ======== 55000-55999 服务调用错误 ========
    SERVICE_DOWN(55001, "服务不可用"),
    SERVICE_TIMEOUT(55002, "服务调用超时"),
    SERVICE_CIRCUIT_BREAKER(55003, "服务熔断"),

    // ======== 56000-56999 消息队列错误 ========
    MQ_SEND_FAILED(56001, "消息发送失败"),
    MQ_CONSUME_FAILED(56002, "消息消费失败"),

    // ======== 34100-34299 安全增强错误 ========
    TICKET_NOT_FOUND(34101, "访问票据不存在"),
    TICKET_EXPIRED(34102, "访问票据已过期"),
    TICKET_INVALID(34103, "访问票据无效"),
    TICKET_CREATE_FAILED(34104, "票据创建失败"),
    TICKET_RENEW_FAILED(34105, "票据续期失败"),
    FILE_ACCESS_DENIED(34201, "文件访问被拒绝"),
    FILE_NOT_CACHED(34202, "文件未缓存"),
    FILE_CACHE_EXPIRED(34203, "文件缓存已过期"),

    // ======== 57000-57999 国密算法错误 ========
    CRYPTO_SM2_ERROR(57001, "SM2加密/解密错误"),
    CRYPTO_SM3_ERROR(57002, "SM3哈希计算错误"),
    CRYPTO_SM4_ERROR(57003, "SM4加密/解密错误"),

    // ======== 50000-59999 系统通用错误 ========
    SYSTEM_ERROR(50000, "系统内部错误"),
    /**
     * The semicolon after this constant closes the constant list, so a constant added after it
     * must take over the semicolon.
     */
    UNKNOWN_ERROR(50001, "未知错误");

    private final int code;
    private final String msg;

    /**
     * Both fields are final and set only here, so each constant's code and message are fixed once
     * the enum is loaded and are shared by all callers.
     */
    ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
