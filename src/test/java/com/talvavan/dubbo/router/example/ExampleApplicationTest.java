/*
 * Exports RouterStub on a free port, serving GreetingServiceImpl, before any test runs. It then
 * names that address in a system property keyed by the RouterProvider interface name, which Dubbo
 * reads as a direct URL for references to that interface. Each test boots ExampleApplication with
 * different arguments and checks whether calls through the @Reference field reach that provider.
 */
package com.talvavan.dubbo.router.example;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ServiceConfig;
import com.talvavan.dubbo.router.client.RouterBeanPostProcessor;
import com.talvavan.dubbo.router.client.RouterProvider;
import com.talvavan.dubbo.router.stub.RouterStub;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class ExampleApplicationTest {

    private static ServiceConfig<RouterProvider> router;

    @BeforeAll
    static void startRouter() throws Exception {
        int port = NetUtils.getAvailablePort();
        router = RouterStub.export(port, GreetingServiceImpl.class.getName());
        // The loopback address keeps the connection on this machine, matching the port the stub
        // was exported on.
        System.setProperty(RouterProvider.class.getName(), "dubbo://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
    }

    @AfterAll
    static void stopRouter() {
        // The property is removed before unexporting, so later tests in the same JVM do not
        // connect to a closed port.
        System.clearProperty(RouterProvider.class.getName());
        router.unexport();
    }

    @Test
    void referenceCallsGoThroughTheRouterWhenEnabled() {
        // greetings goes through generalization on the provider side and realization on this side;
        // with count 2, get(1) is the second item, whose text ends in "#2".
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, "--dubbo.router.enabled=true")) {
            GreetingService service = context.getBean(ExampleApplication.Client.class).greetingService;
            assertEquals("Hello, Bob", service.greet("Bob"));
            GreetingService.Greeting greeting = service.greetings("Bob", 2).get(1);
            assertEquals("Hello, Bob #2", greeting.text);
        }
    }

    @Test
    void nothingIsRoutedWhenNotEnabledOrInProd() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            assertNull(context.getBean(ExampleApplication.Client.class).greetingService);
            // Without dubbo.router.enabled no RouterProvider bean is defined at all.
            assertNull(context.getBeanProvider(RouterProvider.class).getIfAvailable());
        }
        // Under the prod profile neither the provider nor the post-processor is defined, even when
        // routing is enabled.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class,
                "--dubbo.router.enabled=true", "--spring.profiles.active=prod")) {
            assertEquals(0, context.getBeanNamesForType(RouterProvider.class).length);
            assertEquals(0, context.getBeanNamesForType(RouterBeanPostProcessor.class).length);
        }
    }
}
