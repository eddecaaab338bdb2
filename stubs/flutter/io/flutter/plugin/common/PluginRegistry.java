// Stands in for the Flutter engine's embedding: the V1 registrar and its permission listener.
package io.flutter.plugin.common;

public interface PluginRegistry {

    interface Registrar {
        void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
