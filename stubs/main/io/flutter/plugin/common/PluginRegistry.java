// Stand-in for the Flutter engine's plug-in embedding (the engine is a host program not served
// here): just what the plug-in calls.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
