// Stand-in for the host IDE's entity database: one in-memory list of entities.
package com.jetbrains.rhizomedb

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

class DbContext(val impl: MutableList<Any>) {
  companion object {
    val threadBound = DbContext(CopyOnWriteArrayList())
  }
}

fun <T : Any> byEntityType(type: KClass<T>): List<T> = DbContext.threadBound.impl.filterIsInstance(type.java)
