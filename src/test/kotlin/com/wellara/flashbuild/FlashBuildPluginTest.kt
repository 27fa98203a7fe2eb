/*
 * Checks the flashbuild plugin end to end on a temporary copy of the example module: a first
 * build, an edit to Messages.kt, then a second build that most tests inspect. secondBuild is lazy
 * and top-level, so whichever test runs first triggers both builds and the other tests reuse that
 * result and the same moduleDir. The tests look at the order of executed tasks, at the Kotlin
 * compile task's classpath and sources, at the output classes, and at the cache jars and source
 * record under build/tmp.
 */
package com.wellara.flashbuild

import com.wellara.flashbuild.utils.CACHE_JAR_FILE_NAME
import com.wellara.flashbuild.utils.SOURCE_MODIFIED_CACHE_FILE_NAME
import com.wellara.flashbuild.utils.getSourceFilesReflect
import com.wellara.flashbuild.utils.setNewSourceFileReflect
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipFile
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// A fresh copy of example/app, optionally without its Java sources.
private fun copyOfExample(withJava: Boolean = true): File {
    val dir = Files.createTempDirectory("flashbuild").toFile()
    // The relative path resolves against the working directory, so the tests must run from the
    // repository root.
    File("example/app/src").copyRecursively(File(dir, "src"))
    if (!withJava) File(dir, "src/debug/java").deleteRecursively()
    return dir
}

/**
 * Any task failure fails the test right at the build call.
 */
private fun build(moduleDir: File) = buildModule(moduleDir).also { assertEquals(emptyList<Throwable>(), it.failures) }

/**
 * Gives -1 for a task that did not run, which fails the range checks below because -1 is never in
 * 0 until n.
 */
private fun ModuleBuild.indexOf(taskName: String) = executedTasks.indexOfFirst { it.name == taskName }

private fun ModuleBuild.kotlinCompile(name: String = "compileDebugKotlin") = project.tasks.getByName(name) as KotlinCompile

private val moduleDir = copyOfExample()
private val messagesFile = File(moduleDir, "src/debug/kotlin/com/wellara/example/Messages.kt")
private val kotlinCacheDir = File(moduleDir, "build/tmp/kotlin-classes/debug_flash_build_cache")
private val javaCacheDir = File(moduleDir, "build/tmp/java-classes/debug_flash_build_cache")

// The first build, then Messages.kt edited, then the build that the tests read.
private val secondBuild: ModuleBuild by lazy {
    build(moduleDir)
    messagesFile.writeText(messagesFile.readText().replace("Hello", "Welcome"))
    // Moving the modified time forward one second keeps it different from the time recorded by the
    // first build, even on file systems with coarse timestamps.
    messagesFile.setLastModified(messagesFile.lastModified() + 1000)
    build(moduleDir)
}

private fun jarEntries(cacheDir: File) = ZipFile(File(cacheDir, CACHE_JAR_FILE_NAME)).use { zip -> zip.entries().toList().map { it.name } }

class FlashBuildPluginTest {
    @Test
    fun cacheJarsJoinTheKotlinClasspathBeforeItCompiles() {
        // The classpath task has to have run, and it has to run before the Kotlin compile reads
        // its classpath.
        assertTrue(secondBuild.indexOf("modifyClassPathdebug") in 0 until secondBuild.indexOf("compileDebugKotlin"))
        val jars = secondBuild.kotlinCompile().classpath.filter { it.name == CACHE_JAR_FILE_NAME }.files.toList()
        // The Java cache jar comes first, then the Kotlin one.
        assertEquals(listOf(File(javaCacheDir, CACHE_JAR_FILE_NAME), File(kotlinCacheDir, CACHE_JAR_FILE_NAME)), jars)
    }

    @Test
    fun cacheJarsStayOffTheKaptStubClasspath() {
        val stubTask = "kaptGenerateStubsDebugKotlin"
        assertTrue(secondBuild.indexOf("modifyKaptClassPathdebug") in 0 until secondBuild.indexOf(stubTask))
        assertTrue(secondBuild.kotlinCompile(stubTask).classpath.none { it.name == CACHE_JAR_FILE_NAME })
    }

    @Test
    fun onlyChangedSourcesAreCompiled() {
        // After the edit, Greeter.kt is left out, and only Messages.kt plus the Java source
        // remain.
        assertEquals(setOf("Messages.kt", "JavaGreeting.java"), secondBuild.kotlinCompile().source.files.map { it.name }.toSet())
        // With no Java sources and nothing edited, every Kotlin file stays.
        val unchanged = copyOfExample(withJava = false)
        // The first build fills the record, and the second is the one checked.
        build(unchanged)
        assertEquals(setOf("Greeter.kt", "Messages.kt"), build(unchanged).kotlinCompile().source.files.map { it.name }.toSet())
    }

    @Test
    fun kotlinOutputIsRestoredAndCached() {
        val outputDir = File(moduleDir, "build/tmp/kotlin-classes/debug")
        // Forces both builds before the output directory is read.
        secondBuild
        // welcome is loaded from the second build's Kotlin output, so its result shows the edited
        // text.
        URLClassLoader(arrayOf(outputDir.toURI().toURL()), javaClass.classLoader).use {
            assertEquals("Welcome, FlashBuild!", it.loadClass("com.wellara.example.MessagesKt").getMethod("welcome").invoke(null))
        }
        val entries = jarEntries(kotlinCacheDir)
        assertTrue(entries.containsAll(listOf("com/wellara/example/Greeter.class", "com/wellara/example/MessagesKt.class")))
        // Exactly two entries match test_debug_ followed by digits, and the next check shows there
        // is no other module file.
        assertEquals(2, entries.count { Regex("META-INF/test_debug_[0-9]+.kotlin_module").matches(it) })
        assertEquals(2, entries.count { it.endsWith(".kotlin_module") })
        // The record is a properties file keyed by source path, compared here by file name only.
        val recorded = Properties().apply { File(kotlinCacheDir, SOURCE_MODIFIED_CACHE_FILE_NAME).inputStream().use { load(it) } }
        assertEquals(setOf("Greeter.kt", "Messages.kt"), recorded.keys.map { File(it.toString()).name }.toSet())
    }

    @Test
    fun javaOutputIsCached() {
        secondBuild
        assertTrue("com/wellara/example/JavaGreeting.class" in jarEntries(javaCacheDir))
    }

    @Test
    fun reflectionReadsAndWritesTheKotlinSources() {
        val task = secondBuild.kotlinCompile()
        // Returns only the edited Kotlin file, as an absolute path, even though the task's source
        // also lists JavaGreeting.java.
        assertEquals(listOf(messagesFile.absoluteFile), task.getSourceFilesReflect())
        // Writing the list back only has to complete without throwing.
        task.setNewSourceFileReflect(listOf(messagesFile))
    }
}
