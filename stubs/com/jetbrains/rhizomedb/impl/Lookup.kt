// Stand-in for the host IDE's entity database: look-up by attribute.
package com.jetbrains.rhizomedb.impl

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

fun <T : Any, V> lookupImpl(db: List<Any>, attribute: KProperty1<T, V>, value: V, type: KClass<T>): List<T> =
  db.filterIsInstance(type.java).filter { attribute.get(it) == value }
