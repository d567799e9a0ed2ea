/*
 * Stores string settings in `AppDelegate.mmkv`; missing keys read back empty.
 */
package app.proxy

fun getPref(key:String): String {

    return AppDelegate.mmkv.decodeString(key).orEmpty()

}

fun putPref(key:String,value:String){
    AppDelegate.mmkv.encode(key,value)
}
