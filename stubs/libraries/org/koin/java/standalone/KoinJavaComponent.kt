// Stand-in for Koin 1.0 (org.koin:koin-java), which no registry here serves: lookups from Java.
package org.koin.java.standalone

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext

object KoinJavaComponent {
    @JvmStatic
    fun <T : Any> get(clazz: Class<T>): T =
            StandAloneContext.koinContext.instanceRegistry.resolve(InstanceRequest("", clazz.kotlin, null, emptyParameterDefinition()))
}
