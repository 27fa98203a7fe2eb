/*
 * Keeps per-variant caches of compiled classes under the build directory: Kotlin output from
 * build/tmp/kotlin-classes/<variant> and Java compile output are copied into sibling
 * "<variant>_flash_build_cache" directories. Each cache is then zipped into cache_classes.jar, and
 * collectFlashBuildCacheClassFiles hands those jars back as a file collection. Files must be
 * copied into a cache before it is packaged, because packaging only zips what the cache directory
 * already holds. The Kotlin cache also holds a properties file mapping .kt source paths to
 * last-modified times, which is written and read back for comparison. Variant names come from
 * compile task names, with the first letter lower-cased.
 */
package com.wellara.flashbuild.utils

import com.android.utils.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.compile.JavaCompile
import org.jetbrains.kotlin.gradle.internal.KaptGenerateStubsTask
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

/**
 * Lives only in the Kotlin cache directory; Kotlin packaging and restoring skip it, so it never
 * ends up in the jar or in the compile output.
 */
const val SOURCE_MODIFIED_CACHE_FILE_NAME = "source_modified.properties"

/**
 * Used in both cache directories; every scan of a cache skips it, so a rebuilt jar never zips its
 * own partly written file.
 */
const val CACHE_JAR_FILE_NAME = "cache_classes.jar"

// 已带时间戳后缀的 kotlin_module 文件名
val cacheKotlinModuleFileNameRegex = Regex(".+_[0-9]+.kotlin_module")

fun Project.collectFiles(
    file: File,
    extraFiles: List<File> = emptyList(),
    filter: (file: File) -> Boolean
): FileCollection {
    // Extra files come first, followed by the matches in scan order; when the scanned file does
    // not exist, only the extras are returned.
    val files = arrayListOf<File>().apply {
        addAll(extraFiles)
    }
    file.scanFiles {
        if (filter(it)) files += it
    }
    return files(*files.toTypedArray())
}

/**
 * Walks depth-first and passes only regular files to the callback, never directories; a missing
 * path does nothing, and a listing that returns null is skipped without error.
 */
fun File.scanFiles(scan: (file: File) -> Unit) {
    if (!exists()) {
        return
    }
    if (isFile) {
        scan.invoke(this)
    } else {
        listFiles()?.also {
            for (file in it) {
                if (file.isFile) {
                    scan.invoke(file)
                } else {
                    file.scanFiles(scan)
                }
            }
        }
    }
}

/***
 * 获取 kotlin 编译产物目录
 */
fun Project.getAndroidKotlinCompileOutputDir(variantName: String): File {
    // The directory is only resolved here, not created, so callers scanning it get nothing when it
    // is absent.
    return File(buildDir, "tmp/kotlin-classes/${variantName}")
}

/***
 * 获取 kotlin 编译产物缓存目录
 */
fun Project.createOrGetAndroidKotlinFlashBuildDir(variantName: String): File {
    // Creates the directory on first use, so every caller can write into it directly; calling it
    // only to locate the cache also creates an empty directory.
    return File(buildDir, "tmp/kotlin-classes/${variantName}_flash_build_cache").apply {
        if (!exists()) {
            mkdirs()
        }
    }
}

/**
 * 获取 Java 编译产物缓存目录
 */
fun Project.createOrGetAndroidJavaFlashBuildDir(variantName: String): File {
    return File(buildDir, "tmp/java-classes/${variantName}_flash_build_cache").apply {
        if (!exists()) {
            mkdirs()
        }
    }
}

/**
 * 清空文件夹
 */
fun File.cleanDir() {
    // Deletes the contents but keeps this directory itself; delete results are ignored, so a file
    // that cannot be removed stays in place without an error.
    if (!exists() || !isDirectory) {
        return
    }
    listFiles()?.also {
        for (sub in it) {
            if (sub.isFile) {
                sub.delete()
            } else {
                sub.cleanDir()
                sub.delete()
            }
        }
    }
}

/**
 * 将 kotlin 编译产物目录中的 class 与 kotlin_module 文件复制到缓存目录
 */
fun Project.moveKotlinOutputFilesToFlashBuildDir(variantName: String) {
    val kotlinOutputDir = getAndroidKotlinCompileOutputDir(variantName)
    val kotlinOutputDirAbsPath = kotlinOutputDir.absolutePath
    val flashBuildCacheDir = createOrGetAndroidKotlinFlashBuildDir(variantName)

    kotlinOutputDir.scanFiles { inputFile ->
        val outputFile = File(flashBuildCacheDir, inputFile.absolutePath.replaceFirst(kotlinOutputDirAbsPath, ""))
        val parentFile = outputFile.parentFile
        if (!parentFile.exists()) {
            parentFile.mkdirs()
        }
        // Only .class and .kotlin_module files reach the cache; any other file in the output only
        // gets its parent directory created.
        if (inputFile.name.endsWith(".class")) {
            if (outputFile.exists()) {
                outputFile.delete()
            }
            outputFile.createNewFile()
            FileUtils.copyFile(inputFile, outputFile)
        }
        if (inputFile.name.endsWith(".kotlin_module")) {
            // 未带时间戳的 kotlin_module 另存一份带时间戳的副本
            // Names that already carry a numeric suffix are skipped, so running this again never
            // stacks a second suffix. The module itself is not copied; only a copy named like
            // "main_<millis>.kotlin_module" is written next to the classes.
            if (!cacheKotlinModuleFileNameRegex.matches(inputFile.name)) {
                val newOutputFileName = "${inputFile.name.replace(".kotlin_module", "")}_${System.currentTimeMillis()}.kotlin_module"
                val newOutputFile = File(parentFile, newOutputFileName)
                newOutputFile.createNewFile()
                FileUtils.copyFile(inputFile, newOutputFile)
            }
        }
    }
}

/**
 * 将 Java 编译产物目录文件全部复制到缓存目录
 */
fun Project.moveJavaOutputFilesToFlashBuildDir(javaCompileTask: JavaCompile) {
    val variantsName = javaCompileTask.getVariantsName()
    val flashBuildCacheDir = createOrGetAndroidJavaFlashBuildDir(variantsName)

    // Each output root is made relative to itself, so several roots merge into one cache tree, and
    // a later root overwrites a file at the same relative path.
    javaCompileTask.outputs.files.files.forEach { classesDir ->
        val parentPath = classesDir.absolutePath

        classesDir.scanFiles { inputFile ->
            val outputFile = File(flashBuildCacheDir, inputFile.absolutePath.replaceFirst(parentPath, ""))
            val parent = outputFile.parentFile
            if (!parent.exists()) {
                parent.mkdirs()
            }
            if (!outputFile.exists()) {
                outputFile.createNewFile()
            }
            // Unlike the Kotlin copy, there is no extension filter here, and existing cache files
            // are always overwritten.
            FileUtils.copyFile(inputFile, outputFile)
        }
    }
}


// 打包 kotlin 缓存
fun Project.packageFlashBuildCacheKotlinClasses(variantName: String) {
    val cacheDir = createOrGetAndroidKotlinFlashBuildDir(variantName)
    val cachedClasses = File(cacheDir, CACHE_JAR_FILE_NAME)
    if (cachedClasses.exists()) {
        cachedClasses.delete()
    }
    cachedClasses.createNewFile()
    val separator = File.separator
    // `use` closes the stream even when a copy throws, but the jar was already recreated empty, so
    // a failed run leaves a partial jar behind.
    ZipOutputStream(FileOutputStream(cachedClasses)).use { zipOutputStream ->
        cacheDir.scanFiles { file ->
            if (file.name != CACHE_JAR_FILE_NAME && file.name != SOURCE_MODIFIED_CACHE_FILE_NAME) {
                // 条目名为相对缓存目录的路径，去掉开头的分隔符
                val key = file.absolutePath.replaceFirst(cacheDir.absolutePath, "").let {
                    if (it.startsWith(separator)) {
                        it.replaceFirst(separator, "")
                    } else {
                        it
                    }
                }
                // Entry names are relative to the cache root, for example "<cache>/com/a/B.class"
                // gives "/com/a/B.class" and then "com/a/B.class" once the leading separator is
                // removed.
                zipOutputStream.putNextEntry(ZipEntry(key))
                file.inputStream().use { it.copyTo(zipOutputStream) }
                zipOutputStream.flush()
                zipOutputStream.closeEntry()
            }
        }
        zipOutputStream.flush()
        zipOutputStream.finish()
    }
}

// 打包 Java 缓存
fun Project.packageFlashBuildCacheJavaClasses(variantName: String) {
    val cacheDir = createOrGetAndroidJavaFlashBuildDir(variantName)
    val cachedClasses = File(cacheDir, CACHE_JAR_FILE_NAME)
    if (cachedClasses.exists()) {
        cachedClasses.delete()
    }
    cachedClasses.createNewFile()
    val separator = File.separator
    // Only the jar is excluded here, because the source-modified properties file is written only
    // to the Kotlin cache.
    ZipOutputStream(FileOutputStream(cachedClasses)).use { zipOutputStream ->
        cacheDir.scanFiles { file ->
            if (file.name != CACHE_JAR_FILE_NAME) {
                // 条目名为相对缓存目录的路径，去掉开头的分隔符
                val key = file.absolutePath.replaceFirst(cacheDir.absolutePath, "").let {
                    if (it.startsWith(separator)) {
                        it.replaceFirst(separator, "")
                    } else {
                        it
                    }
                }
                zipOutputStream.putNextEntry(ZipEntry(key))
                file.inputStream().use { it.copyTo(zipOutputStream) }
                zipOutputStream.flush()
                zipOutputStream.closeEntry()
            }
        }
        zipOutputStream.flush()
        zipOutputStream.finish()
    }
}

/**
 * 将缓存目录的文件复制到 kotlin 编译产物目录
 */
fun Project.moveFlashBuildFilesToKotlinOutputFiles(variantName: String) {
    val kotlinOutputDir = getAndroidKotlinCompileOutputDir(variantName)

    val flashBuildCacheDir = createOrGetAndroidKotlinFlashBuildDir(variantName)
    val flashBuildCacheDirAbsPath = flashBuildCacheDir.absolutePath

    // Copies the cache back into the Kotlin output, including any timestamped kotlin_module
    // copies, while skipping the jar and the properties file.
    flashBuildCacheDir.scanFiles { inputFile ->
        if (inputFile.name != CACHE_JAR_FILE_NAME && inputFile.name != SOURCE_MODIFIED_CACHE_FILE_NAME) {
            val outputFile = File(kotlinOutputDir, inputFile.absolutePath.replaceFirst(flashBuildCacheDirAbsPath, ""))
            // Files already in the output are left untouched, so freshly compiled classes win over
            // cached ones with the same path.
            if (!outputFile.exists()) {
                val parentFile = outputFile.parentFile
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                parentFile.createNewFile()
                FileUtils.copyFile(inputFile, outputFile)
            }
        }
    }
}

// 创建源文件修改记录文件
fun Project.writeSourceModifiedCacheFile(variantName: String, sourceFiles: List<File>) {
    val flashBuildCacheDir = createOrGetAndroidKotlinFlashBuildDir(variantName)
    val sourceCachedFile = File(flashBuildCacheDir, SOURCE_MODIFIED_CACHE_FILE_NAME)
    if (sourceCachedFile.exists()) {
        sourceCachedFile.delete()
    }
    sourceCachedFile.createNewFile()
    sourceCachedFile.outputStream().buffered().use {
        val properties = Properties()
        sourceFiles.forEach { sourceFile ->
            if (sourceFile.name.endsWith(".kt")) {
                // Only .kt files are recorded, keyed by absolute path, with the value set to the
                // modification time in milliseconds, for example "/src/A.kt" → "1700000000000".
                properties.setProperty(sourceFile.absolutePath, sourceFile.lastModified().toString())
            }
        }
        properties.store(it, null)
        it.flush()
    }
}

// 读取源文件上次修改记录文件
fun Project.readSourceModifiedCacheFile(variantName: String): Map<String, Long> {
    val flashBuildCacheDir = createOrGetAndroidKotlinFlashBuildDir(variantName)
    val sourceCachedFile = File(flashBuildCacheDir, SOURCE_MODIFIED_CACHE_FILE_NAME)
    // When the file is missing, the result is an empty map, so every source then looks unrecorded;
    // a value that is not a number makes toLong throw.
    return if (sourceCachedFile.exists()) {
        LinkedHashMap<String, Long>().apply {
            sourceCachedFile.inputStream().buffered().use { inputStream ->
                val properties = Properties()
                properties.load(inputStream)
                // Properties has no defined iteration order, so the map's order carries no
                // meaning.
                properties.forEach { (key, value) ->
                    put(key.toString(), value.toString().toLong())
                }
            }
        }
    } else {
        emptyMap()
    }
}

fun Project.collectFlashBuildCacheClassFiles(variantName: String): FileCollection {
    val flashBuildKotlinCacheDir = createOrGetAndroidKotlinFlashBuildDir(variantName)
    val flashBuildJavaCacheDir = createOrGetAndroidJavaFlashBuildDir(variantName)
    val cacheKotlinClasses = File(flashBuildKotlinCacheDir, CACHE_JAR_FILE_NAME)
    val cacheJavaClasses = File(flashBuildJavaCacheDir, CACHE_JAR_FILE_NAME)
    // Java jar first when both exist; both cache directories are created as a side effect, and
    // neither jar existing yields an empty collection.
    return when {
        cacheKotlinClasses.exists() && cacheJavaClasses.exists() -> files(cacheJavaClasses, cacheKotlinClasses)
        cacheKotlinClasses.exists() -> files(cacheKotlinClasses)
        cacheJavaClasses.exists() -> files(cacheJavaClasses)
        else -> files()
    }
}


fun FileCollection.getRJarFiles(): List<File> {
    return files.filter {
        // The match is on the exact file name "R.jar" anywhere in the collection, regardless of
        // the directory it sits in.
        it.name == "R.jar"
    }
}

fun KotlinCompile.getVariantsName(): String {
    val regex = Regex("compile(.+)Kotlin")
    val matchResult = regex.find(name)
    // find alone could match inside a longer name, so matches enforces the whole name, for example
    // "compileFreeReleaseKotlin" gives "FreeRelease" and then "freeRelease"; any other name
    // throws.
    return if (regex.matches(name) && matchResult != null) {
        matchResult.groupValues[1].toLowerCamelCase()
    } else {
        throw IllegalStateException("Wrong kotlin compile task Name: $name")
    }
}

fun KotlinCompile.isAndroidKotlinCompileTask(): Boolean {
    val regex = Regex("compile(.+)Kotlin")
    // The whole name must match, so "compileDebugUnitTestKotlin" also counts, with variant
    // "DebugUnitTest".
    return regex.matches(name)
}

fun JavaCompile.isAndroidJavaCompileTask(): Boolean {
    val regex = Regex("compile(.+)JavaWithJavac")
    return regex.matches(name)
}

fun KaptGenerateStubsTask.isAndroidKaptTask(): Boolean {
    val regex = Regex("kaptGenerateStubs(.+)Kotlin")
    return regex.matches(name)
}

fun JavaCompile.getVariantsName(): String {
    val regex = Regex("compile(.+)JavaWithJavac")
    val matchResult = regex.find(name)
    return if (regex.matches(name) && matchResult != null) {
        // "compileDebugJavaWithJavac" yields "Debug" and then "debug", matching the Kotlin variant
        // name so both caches use the same directory suffix.
        matchResult.groupValues[1].toLowerCamelCase()
    } else {
        throw IllegalStateException("Wrong Java compile task Name: $name")
    }
}

fun KaptGenerateStubsTask.getVariantsName(): String {
    val regex = Regex("kaptGenerateStubs(.+)Kotlin")
    val matchResult = regex.find(name)
    return if (regex.matches(name) && matchResult != null) {
        // "kaptGenerateStubsDebugKotlin" yields "debug"; names outside the pattern throw.
        matchResult.groupValues[1].toLowerCamelCase()
    } else {
        throw IllegalStateException("Wrong Java compile task Name: $name")
    }
}

// 首字母转小写
fun String.toLowerCamelCase(): String {
    // Blank strings come back unchanged; otherwise only the first character is lowered, with
    // Locale.ROOT so the result does not depend on the machine's default locale.
    return if (isBlank()) {
        this
    } else {
        val charFirst = substring(0, 1)
        val next = substring(1)
        charFirst.toLowerCase(Locale.ROOT) + next
    }
}
