/*
 * A base lifecycle observer whose empty handlers are bound by annotation to start, resume, pause
 * and stop events. Subclasses override only the ones they need.
 */
package ir.welveto.app.helpers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

open class MyLifeCycleObserver : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    open fun onStart() {}

    // Spelling kept: MyLifeCycleObserver_LifecycleAdapter calls this name.
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun onReusme() {}

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun onPause() {}

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    open fun onStop() {}
}
