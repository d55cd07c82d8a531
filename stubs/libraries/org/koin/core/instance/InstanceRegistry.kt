// Stand-in for Koin 1.0 (org.koin:koin-core), which no registry here serves: the registered definitions and
// the single instance made from each, once.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.dsl.definition.BeanDefinition
import kotlin.reflect.KClass

class InstanceRequest(val name: String, val clazz: KClass<*>, val scope: Any?, val parameters: ParameterDefinition)

class InstanceRegistry {
    private val definitions = ArrayList<BeanDefinition<*>>()
    private val singles = HashMap<BeanDefinition<*>, Any?>()

    fun register(definition: BeanDefinition<*>) {
        definitions.add(definition)
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> resolve(request: InstanceRequest): T {
        val definition = definitions.firstOrNull { it.primaryType == request.clazz && it.name == request.name }
                ?: throw IllegalStateException("No definition for ${request.clazz}")
        return singles.getOrPut(definition) { definition.definition(request.parameters()) } as T
    }
}
