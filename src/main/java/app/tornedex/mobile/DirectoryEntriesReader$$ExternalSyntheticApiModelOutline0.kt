/*
 * Static helpers build notification channels, touch-delegate info, tracing config builders and
 * delegate-last class loaders, and set accepted content types on editor info.
 */
package app.tornedex.mobile

import android.app.NotificationChannel
import android.graphics.Region
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.webkit.TracingConfig
import dalvik.system.DelegateLastClassLoader

/**
 * Each method wraps one platform call from a newer Android API level, so callers must check the
 * device SDK before invoking it.
 */
object `DirectoryEntriesReader$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(str: String?, charSequence: CharSequence?, i: Int): NotificationChannel {
        // The arguments go straight to the constructor, with i as the channel importance.
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m(map: Map<Region, View>): AccessibilityNodeInfo.TouchDelegateInfo {
        // The map links touch regions to the views that receive events from them.
        return AccessibilityNodeInfo.TouchDelegateInfo(map)
    }

    @JvmStatic
    fun m(): TracingConfig.Builder {
        return TracingConfig.Builder()
    }

    @JvmStatic
    fun m(str: String?, classLoader: ClassLoader?): DelegateLastClassLoader {
        // str is the dex path, and classes are looked up there before the parent classLoader.
        return DelegateLastClassLoader(str, classLoader)
    }

    @JvmStatic
    fun m_2() {
    }

    @JvmStatic
    fun m(editorInfo: EditorInfo, contentMimeTypes: Array<String>?) {
        // This writes into the caller's editorInfo in place, listing the MIME types the editor
        // accepts for committed content.
        editorInfo.contentMimeTypes = contentMimeTypes
    }
}
