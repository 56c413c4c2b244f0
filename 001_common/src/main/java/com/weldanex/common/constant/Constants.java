/*
 * Collects the fixed codes shared across modules as public static final fields: document types,
 * file formats, archive and exchange states, user, visit and grantee types, grant sources,
 * desensitize levels, access actions and results, ESB directions, titles, gender codes and ticket
 * settings. The codes are plain strings or ints compared by value, so callers must use these
 * fields rather than retyping the literals.
 */
package com.weldanex.common.constant;

/**
 * 通用常量
 */
public final class Constants {

    /**
     * The private constructor, together with the final class, means the class is never
     * instantiated or subclassed and only holds constants.
     */
    private Constants() {
    }

    // ==================== 通用 ====================

    public static final String UTF8 = "UTF-8";
    /**
     * SUCCESS has the same value as ACCESS_RESULT_SUCCESS, so a stored SUCCESS cannot show which
     * group it came from without knowing the field it sits in.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";
    public static final String ACTIVE = "ACTIVE";
    public static final String INACTIVE = "INACTIVE";

    // ==================== 文档类型 ====================

    public static final String DOC_TYPE_EMR = "EMR";
    public static final String DOC_TYPE_LIS = "LIS";
    public static final String DOC_TYPE_PACS = "PACS";
    public static final String DOC_TYPE_PATHOLOGY = "PATHOLOGY";

    // ==================== 文件格式 ====================

    public static final String FORMAT_PDF = "PDF";
    public static final String FORMAT_JPG = "JPG";
    public static final String FORMAT_DOC = "DOC";
    public static final String FORMAT_OFD = "OFD";
    public static final String FORMAT_XML = "XML";

    // ==================== 归档状态 ====================

    public static final String ARCHIVE_STATUS_PENDING = "PENDING";
    public static final String ARCHIVE_STATUS_ARCHIVED = "ARCHIVED";
    public static final String ARCHIVE_STATUS_DESTROYED = "DESTROYED";

    // ==================== 用户类型 ====================

    public static final String USER_TYPE_DOCTOR = "DOCTOR";
    public static final String USER_TYPE_PATIENT = "PATIENT";
    public static final String USER_TYPE_ADMIN = "ADMIN";

    // ==================== 患者角色 ====================

    public static final String ROLE_ID_PATIENT_SELF = "ROLE005";

    // ==================== 就诊类型 ====================

    public static final String VISIT_TYPE_OUTPATIENT = "OUTPATIENT";
    public static final String VISIT_TYPE_INPATIENT = "INPATIENT";
    public static final String VISIT_TYPE_EMERGENCY = "EMERGENCY";

    // ==================== 授权类型 ====================

    public static final String GRANTEE_TYPE_USER = "USER";
    public static final String GRANTEE_TYPE_ROLE = "ROLE";
    public static final String GRANTEE_TYPE_DEPT = "DEPT";

    // ==================== 授权来源 ====================

    public static final String AUTH_SOURCE_AUTO_DEPT = "AUTO_DEPT";
    public static final String AUTH_SOURCE_EXCHANGE = "EXCHANGE";
    public static final String AUTH_SOURCE_APPLY = "APPLY";

    // ==================== 脱敏级别 ====================

    public static final String DESENSITIZE_LEVEL_NONE = "NONE";
    public static final String DESENSITIZE_LEVEL_PARTIAL = "PARTIAL";
    public static final String DESENSITIZE_LEVEL_FULL = "FULL";

    // ==================== 访问动作 ====================

    public static final String ACCESS_TYPE_SEARCH = "SEARCH";
    public static final String ACCESS_TYPE_VIEW = "VIEW";
    public static final String ACCESS_TYPE_DOWNLOAD = "DOWNLOAD";
    public static final String ACCESS_TYPE_PRINT = "PRINT";

    // ==================== 访问结果 ====================

    public static final String ACCESS_RESULT_SUCCESS = "SUCCESS";
    public static final String ACCESS_RESULT_DENIED = "DENIED";

    // ==================== 交换状态 ====================

    public static final String EXCHANGE_STATUS_PENDING = "PENDING";
    public static final String EXCHANGE_STATUS_APPROVED = "APPROVED";
    public static final String EXCHANGE_STATUS_RECEIVED = "RECEIVED";
    public static final String EXCHANGE_STATUS_EXPIRED = "EXPIRED";

    // ==================== ESB方向 ====================

    public static final String ESB_DIRECTION_SEND = "SEND";
    public static final String ESB_DIRECTION_RECEIVE = "RECEIVE";

    // ==================== 职称 ====================

    public static final String TITLE_RESIDENT = "RESIDENT";
    public static final String TITLE_ATTENDING = "ATTENDING";
    public static final String TITLE_CHIEF = "CHIEF";

    // ==================== 性别 ====================

    public static final String GENDER_MALE = "1";
    public static final String GENDER_FEMALE = "2";
    public static final String GENDER_UNKNOWN = "9";

    // ==================== Ticket 配置 ====================

    public static final int TICKET_DEFAULT_TTL_MINUTES = 15;
    public static final int TICKET_MAX_TTL_MINUTES = 120;
    /**
     * This threshold is in seconds, not minutes: 300 seconds is 5 minutes, a third of the
     * 15-minute default TTL.
     */
    public static final int TICKET_RENEW_THRESHOLD_SECONDS = 300;
    /**
     * Both Redis key prefixes share the reader: namespace and end in a colon, which separates them
     * from whatever is appended after them.
     */
    public static final String TICKET_REDIS_PREFIX = "reader:ticket:";
    public static final String FILE_CACHE_REDIS_PREFIX = "reader:file_cache:";
    public static final String TICKET_ID_PREFIX = "TKT";
}
