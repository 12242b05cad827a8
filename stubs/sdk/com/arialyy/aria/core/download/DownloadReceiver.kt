// Stand-in for Aria's download receiver (what Aria.download(obj) returns): registers obj for the
// events and starts downloads. Events go, on the main thread, to the @Download methods of every
// object registered when the event is delivered.
package com.arialyy.aria.core.download

import android.os.Handler
import android.os.Looper
import com.arialyy.aria.core.task.DownloadTask
import java.util.Collections
import java.util.IdentityHashMap

class DownloadReceiver internal constructor(private val obj: Any) {

    fun register() {
        registered.add(obj)
    }

    fun unRegister() {
        registered.remove(obj)
    }

    fun load(url: String) = DownloadBuilder(url)

    internal companion object {
        private val registered: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap()))
        private val mainHandler = Handler(Looper.getMainLooper())

        fun dispatch(annotation: Class<out Annotation>, task: DownloadTask) {
            // Methods are looked up by reflection on every event; Aria itself calls proxy classes
            // generated by its annotation processor.
            mainHandler.post {
                val receivers = synchronized(registered) { registered.toList() }
                receivers.forEach { receiver ->
                    var type: Class<*>? = receiver.javaClass
                    while (type != null) {
                        type.declaredMethods.filter { it.isAnnotationPresent(annotation) && it.parameterTypes.size == 1 }
                            .forEach { it.isAccessible = true; it.invoke(receiver, task) }
                        type = type.superclass
                    }
                }
            }
        }
    }
}
