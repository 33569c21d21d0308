/*
 * Patches compiled classes with Javassist during a Gradle build. inject adds a Toast call at the
 * start of a given class's onCreate and writes the class back into the same directory. injectJar
 * unpacks selected jars into their own folders under build/intermediates/classes and records those
 * folders in static fields. injectChannel later puts those folders on the class path and appends
 * an assignment to onAttach of class i.c. All methods share one static ClassPool that only the
 * constructor assigns, so an instance must exist before the static methods run.
 */
package com.kf5.sdk.plugin

import com.android.builder.model.AndroidProject

import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.NotFoundException

import org.gradle.api.Project

class Kf5Injector {
    /**
     * Shared Javassist pool; each appendClassPath call adds to it for as long as the process
     * lives.
     */
    private static ClassPool mClassPool
    private static String mChannelClassDir = null
    private static String mBridgeLibClassDir = null
    /**
     * Guard so the channel patch is applied at most once per process.
     */
    private static boolean mChannelInjected = false

    Kf5Injector() {
        mClassPool = ClassPool.getDefault()
    }

    void inject(Project project, String dir, String activityFile){
        try {
            // dir must hold compiled classes laid out by package so activityFile, a fully
            // qualified class name, resolves; the first boot class path entry supplies the Android
            // framework types that the inserted code refers to.
            mClassPool.appendClassPath(dir)
            mClassPool.appendClassPath(project.android.bootClasspath[0].toString())
            mClassPool.importPackage("android.os.Bundle")
            CtClass ctClass = mClassPool.getCtClass(activityFile)
            // A class that has already been written out is frozen and would reject further edits.
            if (ctClass.isFrozen()) {
                ctClass.defrost()
            }
            CtMethod method = ctClass.getDeclaredMethod("onCreate")
            println "方法名 = " + method
            String insertBeforeStr = """ android.widget.Toast.makeText(this,"我是被插入的Toast代码~!!",android.widget.Toast.LENGTH_SHORT).show();
                                                """
            method.insertBefore(insertBeforeStr)
            ctClass.writeFile(dir)
            // Detaching drops the cached copy, so a later lookup reloads the rewritten file.
            ctClass.detach()
        } catch (NotFoundException e) {
            throw e
        }
    }

    static void injectJar(Project project, String jarFilePath){
        try {
            if (isChannelJar(jarFilePath)) {
                println "Now inject jar = " + jarFilePath
                File jarFile = new File(jarFilePath)
                // The folder is named after the jar's file name up to its first dot, so
                // foo.bar.jar gives classes/foo.
                String outputDir = project.getBuildDir().path + File.separator + AndroidProject.FD_INTERMEDIATES + File.separator + "classes" + File.separator + jarFile.name.split("\\.", -1)[0]
                mChannelClassDir = outputDir
                File outputDirFile = new File(outputDir)
                if (!outputDirFile.exists()) {
                    outputDirFile.mkdirs()
                }
                println "Now inject Channel sdk jar = " + jarFilePath + " parentDir = " + outputDir
                unzip(jarFilePath, outputDir)
            }
            if(jarFilePath.contains("bridge-lib")){
                println "Now inject jar = " + jarFilePath
                String outputDir = project.getBuildDir().path + File.separator + AndroidProject.FD_INTERMEDIATES + File.separator + "classes" + File.separator + "bridge-lib"
                mBridgeLibClassDir = outputDir
                File outputDirFile = new File(outputDir)
                if (!outputDirFile.exists()) {
                    outputDirFile.mkdirs()
                }
                println "Now inject Channel sdk jar = " + jarFilePath + " parentDir = " + outputDir
                unzip(jarFilePath, outputDir)
            }
        } catch (Exception e) {
            throw e
        }
    }

    static boolean isChannelJar(String jarFilePath) {
        return jarFilePath.contains("233")
    }

    /**
     * Needs injectJar to have run first for both jars, because the two folders it records are
     * added to the class path here.
     */
    static void injectChannel(Project project){
        if (mChannelInjected) {
            return
        }
        try {
            mClassPool.appendClassPath(mChannelClassDir)
            mClassPool.appendClassPath(mBridgeLibClassDir)
            mClassPool.appendClassPath(project.android.bootClasspath[0].toString())
            mClassPool.importPackage("android.os.Bundle")
            mClassPool.importPackage("com.kf.sdk5.eventlib")
            mClassPool.importPackage("i")
            CtClass libClass = mClassPool.getCtClass("i.c")
            if (libClass != null) {
                println "libClass = " + libClass
                CtMethod channelMethod = libClass.getDeclaredMethod("onAttach")
                // after attaching, hand the host bridge activity from the event bus to the channel class
                channelMethod.insertAfter("this.d = KfEventBus.getInstance().getKfHostBridgeActivity();")

                libClass.writeFile(mChannelClassDir)
                // set once the patch is written, so a failed attempt is retried
                mChannelInjected = true
            }
        } catch (Exception e) {
            throw e
        }
    }

    /**
     * Extracts with Ant and overwrites existing files; the result is true whenever the call
     * returns without throwing.
     */
    static boolean unzip(String srcZipFile, String parentPath) {
        def ant=new AntBuilder()
        ant.unzip(
                src:srcZipFile,
                dest:parentPath,
                overwrite:"true"
        )
        return true
    }
}
