/*
 * Gets the Java-side greeting by calling the Kotlin Greeter with "Hi".
 */
package com.wellara.example;

public class JavaGreeting {
    public static String greet() {
        return new Greeter("Hi").greet("Java");
    }
}
