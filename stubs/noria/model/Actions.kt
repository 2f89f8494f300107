// Stand-in for the host IDE's actions: asked for its callback, an action runs its dynamic block.
package noria.model

class ActionId(id: String)

class Action(id: ActionId, val title: String) {
  private var dynamicBlock: Action.() -> Unit = {}
  private var callback: (() -> Unit)? = null

  fun dynamic(block: Action.() -> Unit) {
    dynamicBlock = block
  }

  fun callback(block: () -> Unit) {
    callback = block
  }

  fun currentCallback(): (() -> Unit)? {
    callback = null
    dynamicBlock()
    return callback
  }
}

fun buildAction(id: ActionId, title: String, build: Action.() -> Unit) = Action(id, title).apply(build)
