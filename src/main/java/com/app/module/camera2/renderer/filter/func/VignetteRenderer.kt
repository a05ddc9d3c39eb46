package com.app.module.camera2.renderer.filter.func

import android.content.res.Resources
import com.app.module.camera.R
import com.app.module.camera2.renderer.filter.FilterRenderer

/**
 * 暗角滤镜
 */
class VignetteRenderer(resources: Resources) : FilterRenderer(readShader(resources, R.raw.vignette))
