/*
 * Bridges push events from native code to JavaScript through RCTDeviceEventEmitter. The
 * constructor stores the newest instance and context in static fields, so the static sendEvent can
 * be called from anywhere, including MainActivity. While no JavaScript listener is registered,
 * sendEvent queues each event in a static list. addListener flushes that queue once four listeners
 * exist, and removeListeners turns listening off when the count reaches zero.
 */
package com.talmevio.opmapp;

import android.util.Log;
import android.util.Pair;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class NativeGeTuiEventEmitterModule extends ReactContextBaseJavaModule {
    /**
     * Static so sendEvent works without a module reference; each new module instance replaces the
     * previous one.
     */
    public static NativeGeTuiEventEmitterModule instance = null;
    public static String NAME = "GeTuiEventEmitter";
    private static ReactApplicationContext reactApplicationContext;
    /**
     * Shared across instances, unlike listenerCount, which belongs to each module object.
     */
    private static boolean isListening = false;
    private static final List<Pair<String, WritableMap>> pendingEvnets = new ArrayList<>();

    public static String EVENT_CLIENT_ID_REGISTERED = "GeTuiClientIdRegistered";
    public static String EVENT_PUSH_MESSAGE_RECEIVED = "GeTuiPushMessageReceived";
    public static String EVENT_PUSH_MESSAGE_CLICK = "GeTuiPushMessageClick";
    public static String EVENT_LAUNCH_MESSAGE_CLICK = "GeTuiLaunchMessageClick";
    private int listenerCount = 0;

    public NativeGeTuiEventEmitterModule(ReactApplicationContext context) {
        super(context);
        Log.i(NAME, "NativeGeTuiEventEmitterModule 已创建");
        instance = this;
        reactApplicationContext = context;
        // A new instance has no listeners yet, so events queue until its JavaScript adds them.
        isListening = false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // The first listener switches sending on; events sent before this point are already
        // queued.
        if(listenerCount == 0) {
            isListening = true;
            Log.i(NAME, "GeTuiEvent 开始监听 (startObserving)");
        }
        listenerCount += 1;
        // Queued events are flushed only from the fourth listener on. For example, after three
        // calls events stay queued, and the fourth call replays them in order through sendEvent,
        // which emits directly because isListening is already true.
        if(listenerCount >= 4) {
            for (var pendingEvent: pendingEvnets) {
                sendEvent(pendingEvent.first, pendingEvent.second);
            }
            pendingEvnets.clear();
        }
        Log.i(NAME, "addListener: " + eventName + ", count: " + listenerCount);
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // count comes from JavaScript; a result below zero is clamped to 0 and turns listening
        // off.
        listenerCount -= count;
        if(listenerCount <= 0) {
            listenerCount = 0;
            isListening = false;
            Log.i(NAME, "GeTuiEvent 停止监听 (stopObserving)");
        }
        Log.i(NAME, "removeListeners: " + count + ", count: " + listenerCount);
    }

    public static void sendEvent(String eventName, WritableMap params) {
        if(isListening && instance != null) {
            ReactContext context = reactApplicationContext;
            // When listening but the React instance is not active, the event is neither emitted
            // nor queued.
            if(context.hasActiveReactInstance()) {
                Log.d(NAME, "Sending event: " + eventName);
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
            }
        } else {
            Log.i(NAME, "GeTuiEvent 没有监听，方法存入pending=>" + eventName);
            // Queued events keep their original order until addListener replays them.
            pendingEvnets.add(new Pair<String, WritableMap>(eventName, params));
        }
    }
}
