/*
 * Outside the "prod" profile, builds a Dubbo consumer reference to the remote RouterProvider and a
 * bean post-processor that uses it to route other references. routerProvider only creates the
 * remote proxy when the router is switched on, and otherwise yields null. The post-processor then
 * receives null and passes every bean through unchanged. The post-processor takes its default
 * group and version from the shared ConsumerConfig, while the router reference itself uses the
 * dubbo.router.group and dubbo.router.version properties.
 */
package com.talvavan.dubbo.router.autoconfigure;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.spring.extension.SpringExtensionFactory;
import com.talvavan.dubbo.router.client.RouterBeanPostProcessor;
import com.talvavan.dubbo.router.client.RouterProvider;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("!prod")
public class DubboRouterAutoConfiguration implements ApplicationContextAware {

    @Autowired
    private ConsumerConfig consumerConfig;

    @Autowired
    private ApplicationConfig applicationConfig;

    @Autowired
    private RegistryConfig registryConfig;

    @Value("${dubbo.router.version:1.0.0.dev}")
    private String version;

    @Value("${dubbo.router.group:HSF}")
    private String group;

    @Value("${dubbo.router.enabled:false}")
    private String enabled;

    private ApplicationContext context;

    @Bean
    @ConditionalOnMissingBean
    public RouterProvider routerProvider() {
        // Only the exact lowercase string "true" enables routing. The default "false", "TRUE" or
        // "yes" all leave it disabled.
        if(!Boolean.TRUE.toString().equals(enabled)){
            return null;
        }
        // Uses the context stored by setApplicationContext, so Dubbo's Spring extension factory
        // can look up beans from this context.
        SpringExtensionFactory.addApplicationContext(context);
        ReferenceConfig<RouterProvider> referenceConfig = new ReferenceConfig<>();
        referenceConfig.setApplication(applicationConfig);
        referenceConfig.setRegistry(registryConfig);
        // These settings change the shared autowired ConsumerConfig instance itself. Startup does
        // not fail without a provider, the connection is made on first use, and failed calls are
        // not retried.
        consumerConfig.setCheck(false);
        consumerConfig.setLazy(true);
        consumerConfig.setRetries(0);
        referenceConfig.setConsumer(consumerConfig);
        referenceConfig.setInterface(RouterProvider.class);
        referenceConfig.setGroup(group);
        referenceConfig.setVersion(version);
        // The timeout is 10000 ms, so each routed call may wait up to 10 seconds.
        referenceConfig.setTimeout(10000);
        return referenceConfig.get();
    }

    @Bean
    @ConditionalOnMissingBean
    public RouterBeanPostProcessor routerBeanPostProcessor() {
        // The ConsumerConfig group and version become the defaults for proxied fields whose
        // @Reference leaves them empty.
        return new RouterBeanPostProcessor(routerProvider(),consumerConfig.getGroup(),consumerConfig.getVersion(),enabled);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }
}
