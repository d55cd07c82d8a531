/*
 * Koin module built from AppModuleLambda, exposed by @JvmField as a static field.
 */
package ru.taltavia.faktura.multibank

import org.koin.dsl.module.module

@JvmField
val appModule = module(definition = AppModuleLambda)
