/*
 * Mostly static helpers that wrap one platform call each, building a SurfaceControl.Transaction, a
 * named SurfaceSyncGroup or a file-system exception from a message, or setting a time bar's
 * gesture exclusion rects; they keep no state, so call order does not matter.
 */
package androidx.tracing;

import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static FileSystemException m_2(String str) {
        return new FileSystemException(str);
    }

    public static FileSystemLoopException m_3(String str) {
        return new FileSystemLoopException(str);
    }

    public static void m_4() {
    }

    /**
     * The raw list goes straight to the View method setSystemGestureExclusionRects, unchecked.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m$1() {
    }
}
