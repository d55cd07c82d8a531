// Stand-in for Koin 1.0 (org.koin:koin-core), which no registry here serves: starts Koin with the app's modules.
package org.koin.standalone

import org.koin.dsl.context.KoinContext
import org.koin.dsl.module.Module

object StandAloneContext {
    @JvmStatic
    var koinContext = KoinContext()
        private set

    @JvmStatic
    fun startKoin(modules: List<Module>): KoinContext {
        koinContext = KoinContext()
        modules.forEach { module -> module(koinContext).definitions.forEach { koinContext.instanceRegistry.register(it) } }
        return koinContext
    }
}
