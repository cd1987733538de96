/*
 * Dispatches process lifecycle events to App.AppLifecycleListener: ON_START calls
 * onMoveToForeground, ON_STOP calls onMoveToBackground, and ON_ANY passes and all other events are
 * ignored.
 */
package fr.welmevio.solemwf.data_model;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class App_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {
    final App.AppLifecycleListener mReceiver;

    App_AppLifecycleListener_LifecycleAdapter(App.AppLifecycleListener receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if(onAny) {
            return;
        }

        if(event == Lifecycle.Event.ON_START) {
            // With a logger, each call is made only if approveCall allows that method name with
            // call type 1; without a logger it is always made.
            if(!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                this.mReceiver.onMoveToForeground();
            }

        } else if(event == Lifecycle.Event.ON_STOP) {
            if(!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                this.mReceiver.onMoveToBackground();
            }

        }
    }
}
