/*
 * Joins a fixed greeting and a name as "greeting, name!".
 */
package com.wellara.example

class Greeter(private val greeting: String) {
    fun greet(name: String) = "$greeting, $name!"
}
