// Stand-in for Koin 1.0 (org.koin:koin-core), which no registry here serves: a module's definitions, and the
// context they are resolved in.
package org.koin.dsl.context

import org.koin.core.instance.InstanceRegistry
import org.koin.dsl.definition.BeanDefinition

class KoinContext {
    val instanceRegistry = InstanceRegistry()
}

class ModuleDefinition(val koinContext: KoinContext) {
    val definitions = ArrayList<BeanDefinition<*>>()
}
