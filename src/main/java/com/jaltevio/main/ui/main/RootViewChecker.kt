package com.jaltevio.main.ui.main

import android.view.View
import android.view.ViewGroup
import logging.Logger

/** Logs how many views the screen's tree holds and how deep it goes. */
object RootViewChecker {

    fun check(root: View) {
        var count = 0
        var depth = 0
        fun walk(view: View, level: Int) {
            count++
            depth = maxOf(depth, level)
            if (view is ViewGroup) (0 until view.childCount).forEach { view.getChildAt(it)?.let { child -> walk(child, level + 1) } }
        }
        walk(root, 1)
        Logger.log("Root view %s: %s views, %s deep", root.javaClass.simpleName, count, depth)
    }
}
