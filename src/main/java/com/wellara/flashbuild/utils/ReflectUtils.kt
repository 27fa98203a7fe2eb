/*
 * Reads and replaces a KotlinCompile task's Kotlin source file list through reflection on the
 * SourceRoots field kotlinSourceFiles.
 */
package com.wellara.flashbuild.utils

import java.io.File
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

fun KotlinCompile.getSourceFilesReflect(): List<File> {
    return try {
        val jvmSourceRootsReflect = getJvmSourceRootsReflect()

        val property = Class.forName("org.jetbrains.kotlin.gradle.tasks.SourceRoots")
            .getDeclaredField("kotlinSourceFiles").apply {
                isAccessible = true
            }

        property.get(jvmSourceRootsReflect) as List<File>
    } catch (t: Throwable) {
        emptyList<File>()
    }
}

/**
 * Unlike the getter, reflection failures here reach the caller.
 */
fun KotlinCompile.setNewSourceFileReflect(newSourceFile: List<File>) {
    val jvmSourceRootsReflect = getJvmSourceRootsReflect()
    val property = Class.forName("org.jetbrains.kotlin.gradle.tasks.SourceRoots")
        .getDeclaredField("kotlinSourceFiles").apply {
            isAccessible = true
        }
    property.set(jvmSourceRootsReflect, newSourceFile)
}

// Reads the task's internal SourceRoots object through its non-public getter.
fun KotlinCompile.getJvmSourceRootsReflect(): Any {
    // getDeclaredMethod finds the getter only if KotlinCompile itself declares it, not a
    // superclass.
    val sourceMethod = KotlinCompile::class.java
        .getDeclaredMethod("getJvmSourceRoots")
        .apply {
            isAccessible = true
        }

    return sourceMethod.invoke(this)
}
