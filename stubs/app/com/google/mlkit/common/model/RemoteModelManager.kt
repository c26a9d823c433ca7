// Stand-in for ML Kit's model management (com.google.mlkit.common.model.RemoteModel and
// RemoteModelManager of com.google.mlkit:translate, which is not served): only the members the
// translation activity calls. The device's model store is this process's set of downloaded models;
// English is built in, as in ML Kit.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.Collections

abstract class RemoteModel

class RemoteModelManager private constructor() {
    internal val downloaded: MutableSet<RemoteModel> = Collections.synchronizedSet(mutableSetOf<RemoteModel>(TranslateRemoteModel("en")))

    fun <T : RemoteModel> getDownloadedModels(type: Class<T>): Task<Set<T>> =
        Tasks.forResult(synchronized(downloaded) { downloaded.filterIsInstance(type).toSet() })

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance
    }
}
