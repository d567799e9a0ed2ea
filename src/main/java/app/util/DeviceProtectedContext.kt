/*
 * Wraps a context so its storage resolves to device-protected storage, and returns itself as the
 * application context.
 */
package app.util

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper

@TargetApi(24)
class DeviceProtectedContext(context: Context)
    : ContextWrapper(context.createDeviceProtectedStorageContext())
{
    override fun getApplicationContext(): Context?
    {
        return this
    }
}
