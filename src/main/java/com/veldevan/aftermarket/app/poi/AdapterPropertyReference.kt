/*
 * Gives a bound, writable property reference to a RulesDefinitionFragment's adapter property.
 * Reads and writes cast the stored receiver back to the fragment and go through its adapter getter
 * and setter.
 */
package com.veldevan.aftermarket.app.poi

import com.veldevan.aftermarket.app.poi.accordion.rulesDefAccordion.RulesAdapter

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Bound reference to the fragment's `adapter` property. */
internal class AdapterPropertyReference(receiver: RulesDefinitionFragment) : MutablePropertyReference0(receiver) {

    /**
     * The owner is the fragment's Kotlin class, which Reflection looks up or creates on each call.
     */
    override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(RulesDefinitionFragment::class.java)

    override val name: String get() = "adapter"

    /**
     * JVM descriptor of a getter that takes no arguments and returns RulesAdapter.
     */
    override fun getSignature(): String = "getAdapter()Lcom/veldevan/aftermarket/app/poi/accordion/rulesDefAccordion/RulesAdapter;"

    override fun get(): Any = (receiver as RulesDefinitionFragment).adapter

    /**
     * The value is cast to the non-null RulesAdapter, so null or any other type throws here.
     */
    override fun set(value: Any?) {
        (receiver as RulesDefinitionFragment).adapter = value as RulesAdapter
    }
}
