/*
 * Stand-in for the Android Gradle plugin and the gradle command line, which cannot be had here.
 * It does their part and no more: it sets up a variant's Kotlin and Java compile tasks the way an
 * Android module has them, then runs one real Gradle 6.9.4 build in-process, as one
 * `gradle compile<Variant>JavaWithJavac` run would. Gradle and the Kotlin Gradle plugin are real.
 */
package com.wellara.flashbuild

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskStateInternal
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.execution.taskgraph.TaskExecutionGraphInternal
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationExecutor
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.internal.work.WorkerLeaseService
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

/**
 * Holds the evaluated project, the tasks in the order they finished, and the task failures that
 * the graph collected instead of throwing.
 */
class ModuleBuild(val project: Project, val executedTasks: List<Task>, val failures: List<Throwable>)

/**
 * One build of the module in [moduleDir]; a new Gradle project each time, as for a new gradle run.
 */
fun buildModule(moduleDir: File, variant: String = "debug"): ModuleBuild {
    /**
     * Set before the project is built, so the Kotlin compile tasks run the compiler inside this
     * JVM and not in a separate daemon.
     */
    System.setProperty("kotlin.compiler.execution.strategy", "in-process")
    /**
     * Each call makes a new project, but the outputs under moduleDir/build stay on disk, so a
     * second call sees what the first one left.
     */
    val project = ProjectBuilder.builder().withProjectDir(moduleDir).build()
    project.repositories.mavenLocal()
    // In kapt's incremental mode the second build fails inside kapt.
    project.extensions.extraProperties["kapt.incremental.apt"] = "false"
    project.pluginManager.apply("org.jetbrains.kotlin.jvm")
    /**
     * kapt is applied after the Kotlin JVM plugin, which it builds on.
     */
    project.pluginManager.apply("org.jetbrains.kotlin.kapt")
    project.pluginManager.apply("com.wellara.flashbuild")

    // The Android Gradle plugin's part: the variant's source set and its two compile tasks.
    val variantName = variant.capitalize()
    /**
     * Creating the source set makes the Kotlin JVM plugin register compile<Variant>Kotlin and the
     * kapt tasks for it, so the lookup that follows depends on this step coming first.
     */
    val sourceSet = project.extensions.getByType(SourceSetContainer::class.java).create(variant)
    val kotlinTask = project.tasks.getByName("compile${variantName}Kotlin") as KotlinCompile
    /**
     * For "debug" this is build/tmp/kotlin-classes/debug, the directory the plugin tests read.
     */
    kotlinTask.destinationDir = File(project.buildDir, "tmp/kotlin-classes/$variant")
    val javaTask = project.tasks.create("compile${variantName}JavaWithJavac", JavaCompile::class.java) {
        it.source(File(moduleDir, "src/$variant/java").absoluteFile)
        // The Kotlin output directory comes ahead of the source set's classpath, so javac can
        // resolve Kotlin classes such as Greeter from JavaGreeting.
        it.classpath = project.files(kotlinTask.destinationDir) + sourceSet.compileClasspath
        it.destinationDir = File(project.buildDir, "intermediates/javac/$variant/classes")
        it.options.isFork = true
        // javac runs in its own process, using the javac found on the PATH.
        it.options.forkOptions.executable = "javac"
        // Asking for the Java task alone pulls in the Kotlin compile, and whatever it depends on,
        // ahead of it.
        it.dependsOn(kotlinTask)
    }

    // The command line's part.
    (project as ProjectInternal).evaluate()
    val graph = project.gradle.taskGraph as TaskExecutionGraphInternal
    val executedTasks = mutableListOf<Task>()
    /**
     * The listener is registered before execution, so every task that runs is recorded in the
     * order it finished, failed ones included.
     */
    graph.afterTask { executedTasks += it }
    val failures = mutableListOf<Throwable>()
    graph.addEntryTasks(listOf(javaTask))
    /**
     * Only the Java task is an entry task, and populate expands it into the full plan with its
     * dependencies.
     */
    graph.populate()
    project.services.get(BuildOperationExecutor::class.java).run(object : RunnableBuildOperation {
        override fun description() = BuildOperationDescriptor.displayName("Run tasks")

        override fun run(context: BuildOperationContext) {
            // The project lock is released while the graph executes, and failures are gathered
            // into the list rather than ending the run.
            project.services.get(WorkerLeaseService::class.java).withoutProjectLock { graph.execute(failures) }
        }
    })
    return ModuleBuild(project, executedTasks, failures)
}

/**
 * Arguments: the module folder, then the variant (default `debug`).
 */
fun main(args: Array<String>) {
    // With only the folder given, the variant falls back to "debug", and the folder is made
    // absolute first.
    val build = buildModule(File(args[0]).absoluteFile, args.getOrElse(1) { "debug" })
    build.executedTasks.forEach {
        // A task with a recorded failure prints FAILED, and any other task prints its execution
        // outcome.
        println("> Task ${it.path} ${if (it.state.failure != null) "FAILED" else (it.state as TaskStateInternal).outcome}")
    }
    build.failures.forEach { it.printStackTrace() }
    // The plugin's IO pool threads are not daemons, so the process is ended here.
    exitProcess(if (build.failures.isEmpty()) 0 else 1)
}
