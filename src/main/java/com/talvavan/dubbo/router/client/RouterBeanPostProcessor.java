/*
 * After each bean is initialised, replaces its Dubbo @Reference interface fields with JDK proxies
 * that send calls through RouterProvider. postProcessAfterInitialization climbs the class
 * hierarchy and calls injectReference for each level. injectReference filters the fields and asks
 * getProxy for a proxy, and getProxy caches one proxy per key in proxyMap. As a result, beans that
 * declare the same reference share one proxy. A disabled flag or a null provider makes the whole
 * step a pass-through.
 */
package com.talvavan.dubbo.router.client;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.annotation.Reference;
import com.talvavan.dubbo.router.util.RouterUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class RouterBeanPostProcessor implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(RouterBeanPostProcessor.class);
    private RouterProvider routerProvider;
    private String group;
    private String version;
    /**
     * Keyed by RouterUtils.generateReferenceBeanCacheKey. Entries are never removed, so a proxy
     * lives as long as this processor.
     */
    private Map<String, Object> proxyMap;
    private String enabled;

    public RouterBeanPostProcessor(RouterProvider routerProvider, String group, String version, String enabled) {
        this.routerProvider = routerProvider;
        this.group = group;
        this.version = version;
        proxyMap = new ConcurrentHashMap<>();
        this.enabled = enabled;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!Boolean.TRUE.toString().equals(enabled)) {
            return bean;
        }
        if (routerProvider == null) {
            return bean;
        }
        Class clazz = bean.getClass();
        // getDeclaredFields sees only one class's own fields, so each superclass is visited in
        // turn. For example, with B extends A, B's fields are handled first, then A's, and the
        // walk stops at Object.
        while (!clazz.isInterface() && clazz != Object.class) {
            injectReference(clazz, bean);
            clazz = clazz.getSuperclass();
        }
        return bean;
    }

    private void injectReference(Class clazz, Object bean) {
        Field[] fields = clazz.getDeclaredFields();
        if (fields == null) {
            return;
        }
        for (Field field : fields) {
            // Excluded fields are skipped before anything else, so they keep whatever value they
            // already hold.
            if (field.isAnnotationPresent(ExcludeRoute.class)) {
                continue;
            }
            Reference reference = field.getAnnotation(Reference.class);
            if (reference == null) {
                continue;
            }
            Class interfaceClass = field.getType();
            // The router's own interface is never wrapped, since its calls must not be routed back
            // through itself.
            if (interfaceClass == RouterProvider.class) {
                logger.info("过滤路由接口");
                continue;
            }
            // JDK Proxy can only implement interfaces, so fields typed by a class are logged and
            // left untouched.
            if (!interfaceClass.isInterface()) {
                logger.error("该属性不是接口{},{}", field.getType(), interfaceClass.getName());
                continue;
            }
            Object proxy = getProxy(reference, interfaceClass);
            try {
                // Needed for private fields. The proxy overwrites any value already injected into
                // the field.
                field.setAccessible(true);
                field.set(bean, proxy);
            } catch (IllegalAccessException e) {
                logger.error("属性设置失败,filed:" + field.getName() + " class:" + clazz.getName(), e);
            }
        }
    }

    private Object getProxy(Reference reference, Class interfaceClass) {
        String key = RouterUtils.generateReferenceBeanCacheKey(reference, interfaceClass, group, version);
        Object proxy = proxyMap.get(key);
        if (proxy != null) {
            return proxy;
        }
        logger.info("生成代理对象:{}", key);
        // Non-empty values on the annotation override the defaults. For example,
        // @Reference(version="2.0") with default group "g" gives group "g" and version "2.0".
        String referenceGroup = StringUtils.isEmpty(reference.group()) ? group : reference.group();
        String referenceVersion = StringUtils.isEmpty(reference.version()) ? version : reference.version();
        // computeIfAbsent ensures that callers racing on the same key end up sharing a single
        // stored proxy. The earlier get is only a fast path.
        proxyMap.computeIfAbsent(key, k -> Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass}, new RouterProxyHandler(routerProvider, interfaceClass, referenceGroup, referenceVersion)));
        return proxyMap.get(key);
    }
}
