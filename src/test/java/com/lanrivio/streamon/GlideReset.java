package com.lanrivio.streamon;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for every test in one process, while Glide keeps its state for the
 * process: once a test has loaded an image into a view, the next StGamerApplication.onCreate's
 * ViewTarget.setTagId throws. Before each test's Application is made, Glide forgets it, as in a new process.
 * (Registered in src/test/resources/META-INF/services.)
 */
public class GlideReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Glide.tearDown();
        try {
            Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
