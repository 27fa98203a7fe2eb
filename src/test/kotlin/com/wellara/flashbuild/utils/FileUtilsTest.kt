/*
 * Unit tests for the plugin's file and naming helpers, run on a throwaway ProjectBuilder project
 * inside a JUnit temporary folder. One test reads variant names and Android task detection on
 * plain Kotlin JVM tasks. One scans, collects and clears files. One checks where cache jars live
 * and the order in which they are gathered.
 */
package com.wellara.flashbuild.utils

import java.io.File
import java.util.Locale
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.internal.KaptGenerateStubsTask
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileUtilsTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Lazy because the temporary folder exists only once the rule has run, which is after the test
     * class is constructed.
     */
    private val project by lazy { ProjectBuilder.builder().withProjectDir(temp.newFolder("project")).build() }

    @Test
    fun taskAndVariantNames() {
        project.pluginManager.apply("org.jetbrains.kotlin.jvm")
        project.pluginManager.apply("org.jetbrains.kotlin.kapt")
        // Creating the source set registers compileFreeDebugKotlin, whose variant name is read
        // back below.
        project.extensions.getByType(SourceSetContainer::class.java).create("freeDebug")
        (project as ProjectInternal).evaluate()
        val tasks = project.tasks
        assertEquals("freeDebug", (tasks.getByName("compileFreeDebugKotlin") as KotlinCompile).getVariantsName())
        val compileKotlin = tasks.getByName("compileKotlin") as KotlinCompile
        // Plain JVM tasks are not treated as Android tasks.
        assertFalse(compileKotlin.isAndroidKotlinCompileTask())
        assertFalse((tasks.getByName("compileJava") as JavaCompile).isAndroidJavaCompileTask())
        assertFalse((tasks.getByName("kaptGenerateStubsKotlin") as KaptGenerateStubsTask).isAndroidKaptTask())
        // The main source set's task has no variant, so asking for one throws.
        assertThrows(IllegalStateException::class.java) { compileKotlin.getVariantsName() }
        assertEquals(" ", " ".toLowerCamelCase())
        val locale = Locale.getDefault()
        // In Turkish, lowercasing "I" gives a dotless i, so this check holds only if the
        // conversion ignores the default locale.
        Locale.setDefault(Locale("tr"))
        try {
            assertEquals("internalDebug", "InternalDebug".toLowerCamelCase())
        } finally {
            // Restored so that later tests run under the original locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun scanCleanAndCollectFiles() {
        val plain = temp.newFile("a.txt")
        val found = arrayListOf<File>()
        plain.scanFiles { found += it }
        // A missing path yields nothing, and a plain file yields only itself.
        temp.root.resolve("missing").scanFiles { found += it }
        assertEquals(listOf(plain), found)

        val dir = temp.newFolder("dir")
        dir.resolve("sub").mkdirs()
        dir.resolve("sub/R.jar").writeText("r")
        dir.resolve("b.jar").writeText("b")
        // The given list comes first, then the matches from the directory, so b.jar is dropped by
        // the filter.
        assertEquals(listOf(plain, dir.resolve("sub/R.jar")), project.collectFiles(dir, listOf(plain)) { it.name == "R.jar" }.toList())
        // Of everything collected, only R.jar is kept.
        assertEquals(listOf(dir.resolve("sub/R.jar")), project.collectFiles(dir) { true }.getRJarFiles())

        // Empties the directory but keeps it in place.
        dir.cleanDir()
        assertTrue(dir.isDirectory)
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun cacheJarsAndSourceRecord() {
        // When nothing has been recorded yet, the result is an empty map rather than an error.
        assertEquals(emptyMap<String, Long>(), project.readSourceModifiedCacheFile("debug"))
        val kotlinJar = project.createOrGetAndroidKotlinFlashBuildDir("debug").resolve(CACHE_JAR_FILE_NAME)
        val javaJar = project.createOrGetAndroidJavaFlashBuildDir("debug").resolve(CACHE_JAR_FILE_NAME)
        kotlinJar.writeText("k")
        // A cache directory counts only once its jar exists.
        assertEquals(listOf(kotlinJar), project.collectFlashBuildCacheClassFiles("debug").toList())
        javaJar.writeText("j")
        // With both jars present, the Java jar is listed before the Kotlin one.
        assertEquals(listOf(javaJar, kotlinJar), project.collectFlashBuildCacheClassFiles("debug").toList())
    }
}
