/*
 * A Spring Boot host of the router library: it configures a Dubbo application without a registry,
 * and its CommandLineRunner calls GreetingService through a @Reference field. The runner prints
 * the greeting and each numbered greeting when the field was filled, and prints a notice instead
 * when it was left null.
 */
package com.talvavan.dubbo.router.example;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.annotation.Reference;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * A host application of the library: its @Reference field is routed when dubbo.router.enabled=true.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // The context is closed as soon as the runners finish, so the example exits after one
        // pass.
        SpringApplication.run(ExampleApplication.class, args).close();
    }

    @Bean
    public ApplicationConfig applicationConfig() {
        return new ApplicationConfig("router-example");
    }

    @Bean
    public RegistryConfig registryConfig() {
        // No registry, so nothing here can resolve a reference through a registry.
        return new RegistryConfig(RegistryConfig.NO_AVAILABLE);
    }

    @Bean
    public ConsumerConfig consumerConfig() {
        return new ConsumerConfig();
    }

    @Component
    public static class Client implements CommandLineRunner {

        @Reference
        GreetingService greetingService;

        @Override
        public void run(String... args) {
            // Without routing nothing fills the field, so it stays null and the runner has to stop
            // here.
            if (greetingService == null) {
                System.out.println("Routing is off: the @Reference field was not filled.");
                return;
            }
            System.out.println(greetingService.greet("Ann"));
            for (GreetingService.Greeting greeting : greetingService.greetings("Ann", 2)) {
                System.out.println(greeting.text);
            }
        }
    }
}
