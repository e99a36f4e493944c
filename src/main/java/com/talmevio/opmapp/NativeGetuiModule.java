/*
 * Concrete NativeGetuiModuleSpec that starts the Getui push SDK when JavaScript calls initGetui.
 * It calls preInit and then initialize on the shared PushManager, both with the React application
 * context.
 */
package com.talmevio.opmapp;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.igexin.sdk.PushManager;
import com.talmevio.iorthoapp.NativeGetuiModuleSpec;

public class NativeGetuiModule extends NativeGetuiModuleSpec {
    private final ReactApplicationContext reactApplicationContext;

    public NativeGetuiModule(ReactApplicationContext context) {
        super(context);
        this.reactApplicationContext = context;
    }

    @Override
    public void initGetui(Promise promise) {
        try {
            PushManager.getInstance().preInit(reactApplicationContext);
            PushManager.getInstance().initialize(reactApplicationContext);
            // Resolves with no value; any exception instead rejects with code "FAILED" and its
            // message.
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("FAILED", e.getMessage());
        }
    }
}
