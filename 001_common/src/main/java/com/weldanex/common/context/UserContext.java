package com.weldanex.common.context;

import com.weldanex.common.constant.Constants;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户上下文
 * <p>
 * 网关解析 Token 后写入请求头，业务服务由 {@code UserContextInterceptor} 还原并放入 {@link UserContextHolder}。
 */
@Data
public class UserContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 用户ID */
    private String userId;
    /** 登录账号 */
    private String account;
    /** 真实姓名 */
    private String realName;
    /** 机构ID */
    private String orgId;
    /** 机构名称 */
    private String orgName;
    /** 机构编码 */
    private String orgCode;
    /** 科室ID */
    private String deptId;
    /** 科室名称 */
    private String deptName;
    /** 科室编码 */
    private String deptCode;
    /** 用户类型（DOCTOR / PATIENT / ADMIN） */
    private String userType;
    /** 职称级别 */
    private String titleLevel;
    /** 原始 Token */
    private String token;

    public boolean isDoctor() {
        return Constants.USER_TYPE_DOCTOR.equals(userType);
    }

    public boolean isPatient() {
        return Constants.USER_TYPE_PATIENT.equals(userType);
    }

    public boolean isAdmin() {
        return Constants.USER_TYPE_ADMIN.equals(userType);
    }
}
