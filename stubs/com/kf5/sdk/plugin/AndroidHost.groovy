/*
 * Stand-in for Gradle with the Android Gradle plugin: a ProjectBuilder project with the plugin
 * applied, an "android" extension and a TransformInvocation over given folders and jars.
 */
package com.kf5.sdk.plugin

import com.android.build.api.transform.*

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

class AndroidHost {
    List<File> bootClasspath = [new File(Class.forName("android.os.Bundle").protectionDomain.codeSource.location.toURI())]
    List<Transform> transforms = []

    void registerTransform(Transform transform, Object... dependencies) {
        transforms << transform
    }

    static Project project(File projectDir) {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.extensions.add("android", new AndroidHost())
        project.pluginManager.apply("com.kf5.sdk.plugin")
        return project
    }

    static void run(Project project, File outputDir, List<File> files) {
        TransformInput input = [
                getDirectoryInputs: { files.findAll { it.directory }.collect { File f -> [getFile: { f }, getName: { f.name }] as DirectoryInput } },
                getJarInputs      : { files.findAll { it.file }.collect { File f -> [getFile: { f }, getName: { f.name }] as JarInput } }
        ] as TransformInput
        TransformOutputProvider outputProvider = [getContentLocation: { String name, types, scopes, Format format ->
            File location = new File(outputDir, name)
            println "Output $format = $location"
            return location
        }] as TransformOutputProvider
        project.android.transforms.each { Transform transform ->
            transform.transform([getInputs: { [input] }, getOutputProvider: { outputProvider }, isIncremental: { false }] as TransformInvocation)
        }
    }

    static void main(String[] args) {
        Project project = project(File.createTempDir())
        project.kf5.activity = args[0]
        run(project, new File(args[1]), args.drop(2).collect { new File(it) })
    }
}
