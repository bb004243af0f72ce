package com.talvavan.dubbo.router.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解
 * 出于一些场景考虑，对于某些属性需要禁止注入代理类
 * 则需要标注为此注解
 * 请求路由处理器不会为其注入引用对象
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcludeRoute {
}
