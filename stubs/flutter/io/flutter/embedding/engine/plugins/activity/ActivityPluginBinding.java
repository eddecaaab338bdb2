// Stands in for the Flutter engine's embedding: the Activity that a plugin is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The engine would hand the Activity's runtime permission results on; none are asked for here. */
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    }
}
