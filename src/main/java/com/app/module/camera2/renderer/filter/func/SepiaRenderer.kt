package com.app.module.camera2.renderer.filter.func

import android.content.res.Resources
import com.app.module.camera.R
import com.app.module.camera2.renderer.filter.FilterRenderer

/**
 * 怀旧 (棕褐色) 滤镜
 */
class SepiaRenderer(resources: Resources) : FilterRenderer(readShader(resources, R.raw.sepia))
