/*
 * Host glue, not app code: Robolectric cannot launch an embedded activity (LocalActivityManager throws
 * inside ActivityThread), so this shadow starts each child with Robolectric's ActivityController and
 * hands back its window, as the framework would. Tests and the start runner register it with
 * @Config(shadows = ShadowLocalActivityManager.class).
 */
package com.quamenia;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

    /** the manager that started a child last, for tests */
    private static ShadowLocalActivityManager latest;

    /**
     * Children by id, in start order; a controller is kept until destroy, so returning to an id
     * reuses the same activity instead of building a new one.
     */
    private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
    /**
     * Id of the child shown last, or null before any start and after destroy.
     */
    private String current;
    /**
     * Whether the current child is resumed; pauseCurrent and dispatchResume keep this in step, so
     * pause and resume are never sent twice in a row.
     */
    private boolean resumed;

    /** Starts the child on first use (created, started, resumed, not attached) and shows it; in single mode the one shown before is paused. */
    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // Switching to another id pauses the shown child first, while restarting the same id
        // leaves it running.
        if (!id.equals(current)) {
            pauseCurrent();
        }
        ActivityController<? extends Activity> controller = children.get(id);
        if (controller == null) {
            try {
                // The activity class is loaded from the intent's explicit component name.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(cls, intent).create().start().resume();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            children.put(id, controller);
        } else if (!resumed) {
            controller.resume();
        }
        current = id;
        resumed = true;
        latest = this;
        return controller.get().getWindow();
    }

    /** The child shown last by any manager. */
    public static Activity currentChild() {
        return latest.getCurrentActivity();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return current == null ? null : children.get(current).get();
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> controller = children.get(id);
        return controller == null ? null : controller.get();
    }

    /**
     * Creation and stop need no action here, because children are created on start and stopped on
     * destroy.
     */
    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected void dispatchResume() {
        if (current != null && !resumed) {
            children.get(current).resume();
            resumed = true;
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        pauseCurrent();
    }

    @Implementation
    protected void dispatchStop() {
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        // Pauses first so each child goes through pause, stop and destroy in order; afterwards the
        // manager is empty and the next start builds fresh children.
        pauseCurrent();
        for (ActivityController<? extends Activity> controller : children.values()) {
            controller.stop().destroy();
        }
        children.clear();
        current = null;
    }

    /**
     * Clears resumed even when nothing is shown, so the next start or dispatchResume resumes the
     * child.
     */
    private void pauseCurrent() {
        if (current != null && resumed) {
            children.get(current).pause();
        }
        resumed = false;
    }
}
