/*
 * A Gradle plugin that attaches extra work to the applying project's own Android Kotlin compile,
 * kapt stub and Java compile tasks, and ignores those of other projects. As each task is added, it
 * registers a per-variant task that adds cached class files to the Kotlin compile classpath, and
 * another that takes the same files off the kapt stub classpath. Each of these runs before its
 * compile task. Once the task graph is ready, Kotlin compiles get a doFirst that narrows their
 * sources using recorded timestamps, and a doLast that moves and packages outputs and rewrites
 * those timestamps.
 */
package com.wellara.flashbuild

import com.wellara.flashbuild.utils.collectFlashBuildCacheClassFiles
import com.wellara.flashbuild.utils.getVariantsName
import com.wellara.flashbuild.utils.isAndroidJavaCompileTask
import com.wellara.flashbuild.utils.isAndroidKaptTask
import com.wellara.flashbuild.utils.isAndroidKotlinCompileTask
import com.wellara.flashbuild.utils.moveFlashBuildFilesToKotlinOutputFiles
import com.wellara.flashbuild.utils.moveJavaOutputFilesToFlashBuildDir
import com.wellara.flashbuild.utils.moveKotlinOutputFilesToFlashBuildDir
import com.wellara.flashbuild.utils.packageFlashBuildCacheJavaClasses
import com.wellara.flashbuild.utils.packageFlashBuildCacheKotlinClasses
import com.wellara.flashbuild.utils.readSourceModifiedCacheFile
import com.wellara.flashbuild.utils.writeSourceModifiedCacheFile
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.compile.JavaCompile
import org.jetbrains.kotlin.gradle.internal.KaptGenerateStubsTask
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A top-level pool, so every plugin instance loaded by the same class loader shares these 16
 * threads; each Kotlin doLast submits two jobs to it and blocks until both finish.
 */
internal val flashBuildIOExecutor: ExecutorService = Executors.newFixedThreadPool(16)

class FlashBuildPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.tasks.whenTaskAdded {
            if (it is KotlinCompile && it.isAndroidKotlinCompileTask() && it.project == project) {
                val androidVariantsName = it.getVariantsName()
                val modifyClassPathTask =
                    project.tasks.register("modifyClassPath$androidVariantsName") { task ->
                        task.doLast { _ ->
                            val startTimeMs = System.currentTimeMillis()
                            // The classpath is computed in doLast of a task the compile depends
                            // on, so the cached files are collected at execution time, just before
                            // compilation, not at configuration time.
                            it.classpath += project.collectFlashBuildCacheClassFiles(androidVariantsName)
                            println("Change classpath cost: ${System.currentTimeMillis() - startTimeMs} ms")
                        }
                    }
                it.dependsOn(modifyClassPathTask)
            }
            if (it is KaptGenerateStubsTask && it.isAndroidKaptTask() && it.project == project) {
                val androidVariantsName = it.getVariantsName()
                val kaptModifyClassPathTask = project.tasks.register("modifyKaptClassPath$androidVariantsName") { task ->
                    task.doLast { _ ->
                        it.classpath -= project.collectFlashBuildCacheClassFiles(androidVariantsName)
                    }
                }
                it.dependsOn(kaptModifyClassPathTask)
            }
        }
        project.gradle.taskGraph.whenReady { graph ->
            graph.allTasks.forEach {
                if (it is KotlinCompile && it.isAndroidKotlinCompileTask() && it.project == project) {
                    val androidVariantsName = it.getVariantsName()
                    // The full source list is captured here, before doFirst can replace it with a
                    // subset; doLast writes the timestamp cache from this full list.
                    val oldSources = it.source.toList()
                    println("Start configure Kotlin compile: $androidVariantsName")
                    it.doFirst { _ ->
                        val startTimeMs = System.currentTimeMillis()
                        // 通过快速编译组件读取模块源码文件修改信息
                        val sourceModifiedMap =
                            project.readSourceModifiedCacheFile(
                                androidVariantsName
                            )
                        // An empty map, as on a build with no recorded timestamps, leaves the full
                        // source set in place.
                        if (sourceModifiedMap.isNotEmpty()) {
                            val modifiedSources = oldSources.filter { file ->
                                (sourceModifiedMap[file.absolutePath] ?: Long.MIN_VALUE) < file.lastModified()
                            }
                            println("Compiled Source Files: ${modifiedSources.map { file -> file.name }}")
                            // If no file changed, the source is left untouched, so the task still
                            // compiles the full set rather than an empty one.
                            if (modifiedSources.isNotEmpty()) {
                                it.setSource(modifiedSources)
                            }
                        }
                        println("Change source cost: ${System.currentTimeMillis() - startTimeMs} ms")
                    }
                    it.doLast { _ ->
                        val startTimeMs = System.currentTimeMillis()
                        // 1. 将快速编译目录中的文件移回 Kotlin 输出目录
                        // 2. 将 Kotlin 输出文件移到快速编译目录
                        // 3. 打包快速编译缓存中的 Kotlin Class
                        val changeDirectoryTask = flashBuildIOExecutor.submit {
                            project.moveFlashBuildFilesToKotlinOutputFiles(androidVariantsName)
                            project.moveKotlinOutputFilesToFlashBuildDir(androidVariantsName)
                            project.packageFlashBuildCacheKotlinClasses(androidVariantsName)
                        }
                        // 生成源码修改缓存文件
                        val writeSourceModifiedCacheTask = flashBuildIOExecutor.submit {
                            project.writeSourceModifiedCacheFile(
                                androidVariantsName,
                                oldSources
                            )
                        }
                        // 等待任务结束
                        changeDirectoryTask.get()
                        writeSourceModifiedCacheTask.get()
                        println("Move Kotlin classes cost: ${System.currentTimeMillis() - startTimeMs} ms")
                    }
                }
                if (it is JavaCompile && it.isAndroidJavaCompileTask() && it.project == project) {
                    val androidVariantsName = it.getVariantsName()
                    println("Start configure Java compiler: $androidVariantsName")
                    // Unlike the Kotlin path, these Java steps run one after the other on the
                    // task's own thread.
                    it.doLast { _ ->
                        val startTimeMs = System.currentTimeMillis()
                        project.moveJavaOutputFilesToFlashBuildDir(it)
                        project.packageFlashBuildCacheJavaClasses(androidVariantsName)
                        println("Move Java classes cost: ${System.currentTimeMillis() - startTimeMs} ms")
                    }
                }
            }
        }
    }
}
