package com.kf5.sdk.plugin

import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtNewMethod
import javassist.NotFoundException
import javassist.expr.ExprEditor
import javassist.expr.FieldAccess
import javassist.expr.MethodCall

import org.gradle.api.Project
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertThrows

// Kf5Injector's fields are static, so the first build runs once here and the tests read its outputs.
class Kf5PluginTest {
    static final File ROOT = new File("target/kf5-test")
    static final List<String> ATTACH = ["getInstance", "getKfHostBridgeActivity", "set d"]
    static Project project

    @BeforeClass
    static void build() {
        def ant = new AntBuilder()
        ant.delete(dir: ROOT)
        ClassPool pool = new ClassPool(true)
        CtClass activity = pool.makeClass("com.demo.MainActivity", pool.get("android.app.Activity"))
        activity.addMethod(CtNewMethod.make("protected void onCreate(android.os.Bundle b) { super.onCreate(b); }", activity))
        activity.writeFile("$ROOT/classes")
        CtClass bus = pool.makeClass("com.kf.sdk5.eventlib.KfEventBus")
        bus.addMethod(CtNewMethod.make("public static com.kf.sdk5.eventlib.KfEventBus getInstance() { return null; }", bus))
        bus.addMethod(CtNewMethod.make("public Object getKfHostBridgeActivity() { return null; }", bus))
        bus.writeFile("$ROOT/bridge")
        CtClass channel = pool.makeClass("i.c")
        channel.addField(CtField.make("Object d;", channel))
        channel.addMethod(CtNewMethod.make("public void onAttach() {}", channel))
        channel.writeFile("$ROOT/channel")
        ant.jar(destfile: "$ROOT/bridge-lib.jar", basedir: "$ROOT/bridge")
        ant.jar(destfile: "$ROOT/channel233.sdk.jar", basedir: "$ROOT/channel")
        project = AndroidHost.project(new File(ROOT, "app"))
        project.kf5.activity = "com.demo.MainActivity"
        ant.copy(file: "$ROOT/bridge-lib.jar", tofile: "$ROOT/no233.jar")
        assertThrows(NotFoundException) { run("out", "bridge-lib.jar", "no233.jar") }
        run("out", "classes", "bridge-lib.jar", "channel233.sdk.jar")
    }

    static void run(String out, String... inputs) {
        AndroidHost.run(project, new File(ROOT, out), inputs.collect { new File(ROOT, it) })
    }

    static List<String> calls(String dir, String className, String methodName) {
        ClassPool pool = new ClassPool()
        pool.appendClassPath(dir)
        List<String> names = []
        pool.get(className).getDeclaredMethod(methodName).instrument(new ExprEditor() {
            void edit(MethodCall call) { names << call.methodName }
            void edit(FieldAccess access) { names << (access.writer ? "set " : "get ") + access.fieldName }
        })
        return names
    }

    @Test
    void patchesActivityAndChannelAndPassesJarsOn() {
        assert calls("$ROOT/out/classes", "com.demo.MainActivity", "onCreate") == ["makeText", "show", "onCreate"]
        assert calls("$ROOT/out/channel233", "i.c", "onAttach") == ATTACH
        assert new File(ROOT, "out/bridge-lib.jar").file
        assert !new File(ROOT, "out/channel233.sdk.jar").exists()
    }

    @Test
    void failuresStopTheBuildAndTheChannelIsNotPatchedAgain() {
        run("out2", "bridge-lib.jar")
        assert calls("$ROOT/out2/channel233", "i.c", "onAttach") == ATTACH
        project.kf5.activity = "com.demo.Missing"
        assert assertThrows(NotFoundException) { run("out3", "classes") }.message == "com.demo.Missing"
        new File(ROOT, "bad233.jar").text = "no zip"
        assertThrows(Exception) { run("out3", "bad233.jar") }
    }
}
