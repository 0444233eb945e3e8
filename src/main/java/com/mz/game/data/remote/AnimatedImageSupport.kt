package com.mz.game.data.remote

import android.os.Build
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

/** 为 Coil 加上动图解码：API 28 起用系统 ImageDecoder（GIF/动态 WebP），更早用 GifDecoder。*/
fun ImageLoader.Builder.installAnimatedImageSupport(): ImageLoader.Builder =
    components {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add(ImageDecoderDecoder.Factory())
        } else {
            add(GifDecoder.Factory())
        }
    }
