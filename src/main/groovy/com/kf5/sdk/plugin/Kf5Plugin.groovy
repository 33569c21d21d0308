package com.kf5.sdk.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class Kf5Plugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create("kf5", Kf5Extension)
        project.android.registerTransform(new Kf5Transform(project))
    }
}
