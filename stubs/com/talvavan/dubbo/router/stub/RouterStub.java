/*
 * Stand-in for the router server, which is not part of this library: a plain Dubbo provider of
 * RouterProvider on the given port. It serves the service implementations named on its command
 * line and ignores the group and version of a call.
 * Usage: RouterStub PORT implementation.Class [implementation.Class ...]
 */
package com.talvavan.dubbo.router.stub;

import com.alibaba.dubbo.common.utils.PojoUtils;
import com.alibaba.dubbo.common.utils.ReflectUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.talvavan.dubbo.router.client.RouterProvider;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RouterStub implements RouterProvider {

    private final Map<String, Object> services = new HashMap<>();

    public static void main(String[] args) throws Exception {
        export(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        Thread.currentThread().join();
    }

    public static ServiceConfig<RouterProvider> export(int port, String... implementations) throws Exception {
        RouterStub router = new RouterStub();
        for (String name : implementations) {
            Object service = Class.forName(name).getDeclaredConstructor().newInstance();
            for (Class<?> type : service.getClass().getInterfaces()) {
                router.services.put(type.getName(), service);
            }
        }
        ServiceConfig<RouterProvider> service = new ServiceConfig<>();
        service.setApplication(new ApplicationConfig("router-stub"));
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(RouterProvider.class);
        service.setRef(router);
        service.setGroup("HSF");
        service.setVersion("1.0.0.dev");
        service.export();
        return service;
    }

    @Override
    public Object trans(String interfaceName, String methodName, String[] parameterTypes, Object[] args, String group, String version) {
        Object service = services.get(interfaceName);
        if (service == null) {
            throw new IllegalArgumentException("No service " + interfaceName);
        }
        try {
            Method method = ReflectUtils.findMethodByMethodSignature(ReflectUtils.forName(interfaceName), methodName, parameterTypes);
            Object[] realArgs = PojoUtils.realize(args == null ? new Object[0] : args, method.getParameterTypes(), method.getGenericParameterTypes());
            return PojoUtils.generalize(method.invoke(service, realArgs));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot call " + interfaceName + "." + methodName + ": " + e);
        }
    }
}
