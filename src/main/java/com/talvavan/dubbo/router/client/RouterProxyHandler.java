/*
 * Invocation handler behind each routed proxy. It answers toString, equals and hashCode locally.
 * Every other call is sent to RouterProvider.trans as the interface name, method name, parameter
 * types, arguments, group and version. The returned value is then converted to the method's
 * declared return type with PojoUtils.realize. The group and version are fixed when
 * RouterBeanPostProcessor creates the handler.
 */
package com.talvavan.dubbo.router.client;

import com.alibaba.dubbo.common.utils.PojoUtils;
import com.talvavan.dubbo.router.util.RouterUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterProxyHandler implements InvocationHandler {
    private static Logger logger = LoggerFactory.getLogger(RouterProxyHandler.class);
    private RouterProvider routerProvider;
    private Class interfaceClass;
    private String group;
    private String version;

    RouterProxyHandler(RouterProvider routerProvider, Class interfaceClass, String group, String version) {
        this.routerProvider = routerProvider;
        this.interfaceClass = interfaceClass;
        this.group = group;
        this.version = version;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();
        //过滤toString方法
        if ("toString".equals(methodName) && (args == null || args.length <= 0)) {
            // Answers with a key built from group, interface name and version, without a remote
            // call.
            return RouterUtils.generateReferenceBeanCacheKey(group, interfaceClass.getName(), version);
        }
        // The parameter-type check ensures only Object.equals(Object) is handled here, by
        // identity. An interface method such as equals(Foo) is still routed.
        if ("equals".equals(methodName) && args != null && args.length == 1 && method.getParameterTypes()[0] == Object.class) {
            return proxy == args[0];
        }
        if ("hashCode".equals(methodName) && (args == null || args.length <= 0)) {
            // Identity hash, consistent with the identity-based equals above.
            return System.identityHashCode(proxy);
        }
        logger.error("路由1.0调用:{}/{}.{}:{}", group, interfaceClass.getSimpleName(), methodName, version);
        //通信 向路由请求
        Object result = routerProvider.trans(interfaceClass.getName(),
                methodName,
                RouterUtils.getParameterTypes(method.getParameterTypes()),
                args, group, version);
        //结果反序列化
        Class returnType = method.getReturnType();
        // The generic return type carries type arguments such as List<Foo>, so realize can also
        // convert the contained elements.
        Type genericReturnType = method.getGenericReturnType();
        RouterUtils.setGenericReturnTypeAccessible(genericReturnType);
        try {
            return PojoUtils.realize(result, returnType, genericReturnType);
        } catch (Exception e) {
            logger.error("反序列化失败,请确认对象有无参构造方法!结果:" + result.toString(), e);
            // An unchecked exception propagates from the proxy as-is for any interface method. A
            // checked one that the method does not declare would instead arrive wrapped in
            // UndeclaredThrowableException.
            throw new IllegalStateException(e);
        }
    }
}
