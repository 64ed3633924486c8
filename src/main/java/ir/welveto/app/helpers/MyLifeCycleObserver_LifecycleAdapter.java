/*
 * Routes lifecycle events to a MyLifeCycleObserver. Start, resume, pause and stop each call the
 * observer's matching method, other events do nothing, and the any-event pass returns at once.
 */
package ir.welveto.app.helpers;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MyLifeCycleObserver_LifecycleAdapter implements GeneratedAdapter {
  final MyLifeCycleObserver observer;

  MyLifeCycleObserver_LifecycleAdapter(MyLifeCycleObserver observer) {
    this.observer = observer;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      // With a logger present, a method runs only if approveCall allows it, which keeps one method
      // from being invoked twice for the same event. Without a logger, the method always runs.
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        observer.onStart();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("onReusme", 1)) {
        observer.onReusme();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_PAUSE) {
      if (!hasLogger || logger.approveCall("onPause", 1)) {
        observer.onPause();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onStop", 1)) {
        observer.onStop();
      }
      return;
    }
  }
}
