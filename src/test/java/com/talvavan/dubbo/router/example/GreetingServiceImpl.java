/*
 * Implements the greeting service that RouterStub serves in the example test.
 */
package com.talvavan.dubbo.router.example;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation that the router stand-in serves.
 */
public class GreetingServiceImpl implements GreetingService {

    @Override
    public String greet(String name) {
        return "Hello, " + name;
    }

    @Override
    public List<Greeting> greetings(String name, int count) {
        List<Greeting> greetings = new ArrayList<>();
        // Numbering starts at 1, so greetings("Bob", 2) gives "Hello, Bob #1" and "Hello, Bob #2",
        // and a count of 0 or less gives an empty list.
        for (int i = 1; i <= count; i++) {
            Greeting greeting = new Greeting();
            greeting.text = greet(name) + " #" + i;
            greetings.add(greeting);
        }
        return greetings;
    }
}
