/*
 * Capacitor host activity that registers the call-detection plugin and marks the app as open or
 * closed in AppState.
 */
package de.seldemex;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import de.seldemex.calls.AppState;
import de.seldemex.calls.CallDetectionPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CallDetectionPlugin.class);
        super.onCreate(savedInstanceState);

        AppState.setOpen(true);
    }

    @Override
    public void onDestroy() {
        // Recreation, for example on rotation, leaves the app marked open.
        if (isFinishing()) {
            AppState.setOpen(false);
        }
        super.onDestroy();
    }
}
