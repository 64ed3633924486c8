// Anko is not served by the registry: a tiny source shim with the subset the app uses.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) f() else mainHandler.post { f() }
}

class AnkoAsyncContext<T>(val weakRef: java.lang.ref.WeakReference<T>)
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper() === Looper.myLooper()) f(ref) else mainHandler.post { f(ref) }
    return true
}
private val executor by lazy { Executors.newCachedThreadPool() }
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val ctx = AnkoAsyncContext(java.lang.ref.WeakReference(this))
    // With no handler, a failure is rethrown and held unprinted in the returned Future, whereas
    // Anko's default handler prints the stack trace.
    return executor.submit<Unit> { try { ctx.task() } catch (t: Throwable) { exceptionHandler?.invoke(t) ?: throw t } }
}

interface AnkoLogger {
    val loggerTag: String get() = javaClass.simpleName.take(23)
}
