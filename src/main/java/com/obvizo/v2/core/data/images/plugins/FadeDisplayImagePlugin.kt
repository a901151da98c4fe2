package com.obvizo.v2.core.data.images.plugins

/** In a loader's mPlugins, fades freshly downloaded images in. */
class FadeDisplayImagePlugin
