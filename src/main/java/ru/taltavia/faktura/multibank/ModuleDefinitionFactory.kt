package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class ModuleDefinitionFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, ModuleDefinition> {

    override operator fun invoke(it: ParameterList): ModuleDefinition = thisModule
}
