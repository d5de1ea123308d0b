// Stand-in for the uCrop library (not served by any registry here): only the crop options the app sets.
// The crop itself is done by the RxPaparazzo stand-in.
package com.yalantis.ucrop

class UCrop {
    class Options {
        var aspectRatio: Pair<Float, Float>? = null
            private set
        var colors = IntArray(3)
            private set

        fun withAspectRatio(x: Float, y: Float) {
            aspectRatio = x to y
        }

        fun setStatusBarColor(color: Int) = colors.set(0, color)
        fun setToolbarColor(color: Int) = colors.set(1, color)
        fun setActiveWidgetColor(color: Int) = colors.set(2, color)
    }
}
