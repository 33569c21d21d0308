package com.kf5.sdk.plugin

import com.android.build.api.transform.*

import org.gradle.api.Project

/**
 * Runs Kf5Injector over the app's classes and jars and passes them on to the next transform.
 */
class Kf5Transform extends Transform {
    private final Project mProject

    Kf5Transform(Project project) {
        mProject = project
    }

    String getName() {
        return "kf5"
    }

    Set<QualifiedContent.ContentType> getInputTypes() {
        return EnumSet.of(QualifiedContent.DefaultContentType.CLASSES)
    }

    Set<? super QualifiedContent.Scope> getScopes() {
        return EnumSet.of(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS, QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    }

    boolean isIncremental() {
        return false
    }

    void transform(TransformInvocation transformInvocation) {
        Kf5Injector injector = new Kf5Injector()
        TransformOutputProvider outputProvider = transformInvocation.outputProvider
        def ant = new AntBuilder()
        transformInvocation.inputs.each { TransformInput input ->
            input.directoryInputs.each { DirectoryInput directoryInput ->
                injector.inject(mProject, directoryInput.file.path, mProject.kf5.activity)
                ant.copy(todir: outputProvider.getContentLocation(directoryInput.name, inputTypes, scopes, Format.DIRECTORY)) {
                    fileset(dir: directoryInput.file)
                }
            }
            input.jarInputs.each { JarInput jarInput ->
                Kf5Injector.injectJar(mProject, jarInput.file.path)
                // The channel jar goes on as its unpacked and patched folder instead.
                if (!Kf5Injector.isChannelJar(jarInput.file.path)) {
                    ant.copy(file: jarInput.file, tofile: outputProvider.getContentLocation(jarInput.name, inputTypes, scopes, Format.JAR))
                }
            }
        }
        Kf5Injector.injectChannel(mProject)
        if (Kf5Injector.mChannelClassDir != null) {
            File channelDir = new File(Kf5Injector.mChannelClassDir)
            ant.copy(todir: outputProvider.getContentLocation(channelDir.name, inputTypes, scopes, Format.DIRECTORY)) {
                fileset(dir: channelDir)
            }
        }
    }
}
