// Stands in for the host app's plug-in interface (com.galnono.android.dlpluginif), which can't be had:
// the host's callback; the plug-in hands a live connection back to the host's pool through onData(key, client).
package com.galnono.android.dlpluginif;

public interface IDataCallback {
    void onData(String key, Object data);
}
