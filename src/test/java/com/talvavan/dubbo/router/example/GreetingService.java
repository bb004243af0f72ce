/*
 * The example's remote interface; Greeting keeps its data in a public field.
 */
package com.talvavan.dubbo.router.example;

import java.util.List;

public interface GreetingService {

    String greet(String name);

    List<Greeting> greetings(String name, int count);

    class Greeting {
        public String text;
    }
}
