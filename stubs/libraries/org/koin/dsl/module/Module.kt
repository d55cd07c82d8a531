// Stand-in for Koin 1.0 (org.koin:koin-core), which no registry here serves: declares a module.
package org.koin.dsl.module

import org.koin.dsl.context.KoinContext
import org.koin.dsl.context.ModuleDefinition

typealias Module = (KoinContext) -> ModuleDefinition

fun module(definition: ModuleDefinition.() -> Unit): Module = { context -> ModuleDefinition(context).apply(definition) }
