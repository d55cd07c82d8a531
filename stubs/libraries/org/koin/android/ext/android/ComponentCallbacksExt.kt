// Stand-in for Koin 1.0 (org.koin:koin-android), which no registry here serves: lookups from Android components.
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import org.koin.dsl.context.KoinContext
import org.koin.java.standalone.KoinJavaComponent
import org.koin.standalone.StandAloneContext

fun ComponentCallbacks.getKoin(): KoinContext = StandAloneContext.koinContext

inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { KoinJavaComponent.get(T::class.java) }
