/*
 * Produces "Hello, FlashBuild!" through Greeter; the plugin tests edit this file.
 */
package com.wellara.example

fun welcome() = Greeter("Hello").greet("FlashBuild")
