package com.weldanex.common.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 业务操作日志注解，标注在方法上后由 AOP 记录操作日志。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OperLog {

    /** 操作标题，如 菜单保存 */
    String title();

    /** 业务类型，默认 OTHER */
    String businessType() default "OTHER";

    /** 是否记录接口返回（过长结果可截断） */
    boolean saveResponse() default false;
}
