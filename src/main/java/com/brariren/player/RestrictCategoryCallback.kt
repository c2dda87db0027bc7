/*
 * Builds the same kind of no-argument callback as its neighbours, but over a different set of 36
 * captured values: a CategoryActionTarget, a CoroutineScope, a Context, one NavigationOwner and 32
 * MutableState holders, with no list or map. A call forwards every stored value, in declaration
 * order, to restrictCategory. The object keeps no state of its own beyond these
 * references. Its behaviour therefore depends entirely on the shared holders and on what that
 * function does with them.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The NavigationOwner sits between state15 and state16. Any new parameter must be added at the
 * same position in the constructor, in create and in the forwarded call. If it is not, values of
 * the same type shift silently, and the compiler cannot catch it.
 */
class RestrictCategoryCallback(
  val target: CategoryActionTarget,
  val scope: CoroutineScope,
  val context: Context,
  val state: MutableState<*>,
  val state1: MutableState<*>,
  val state2: MutableState<*>,
  val state3: MutableState<*>,
  val state4: MutableState<*>,
  val state5: MutableState<*>,
  val state6: MutableState<*>,
  val state7: MutableState<*>,
  val state8: MutableState<*>,
  val state9: MutableState<*>,
  val state10: MutableState<*>,
  val state11: MutableState<*>,
  val state12: MutableState<*>,
  val state13: MutableState<*>,
  val state14: MutableState<*>,
  val state15: MutableState<*>,
  val owner: NavigationOwner,
  val state16: MutableState<*>,
  val state17: MutableState<*>,
  val state18: MutableState<*>,
  val state19: MutableState<*>,
  val state20: MutableState<*>,
  val state21: MutableState<*>,
  val state22: MutableState<*>,
  val state23: MutableState<*>,
  val state24: MutableState<*>,
  val state25: MutableState<*>,
  val state26: MutableState<*>,
  val state27: MutableState<*>,
  val state28: MutableState<*>,
  val state29: MutableState<*>,
  val state30: MutableState<*>,
  val state31: MutableState<*>
) : Function0<Unit> {
  /**
   * Each call reuses the stored references, so writes made to any holder between two calls are
   * visible to the next one. The return value is always Unit.
   */
  override fun invoke(): Unit =
    restrictCategory(
    target, scope, context, state, state1, state2, state3, state4, state5, state6, state7, state8,
    state9, state10, state11, state12, state13, state14, state15, owner, state16, state17, state18,
    state19, state20, state21, state22, state23, state24, state25, state26, state27, state28,
    state29, state30, state31)

  companion object {
    // This is a static factory for Java callers that only calls the constructor; it adds no checks
    // and does no copying.
    @JvmStatic
    fun create(
      target: CategoryActionTarget,
      scope: CoroutineScope,
      context: Context,
      state: MutableState<*>,
      state1: MutableState<*>,
      state2: MutableState<*>,
      state3: MutableState<*>,
      state4: MutableState<*>,
      state5: MutableState<*>,
      state6: MutableState<*>,
      state7: MutableState<*>,
      state8: MutableState<*>,
      state9: MutableState<*>,
      state10: MutableState<*>,
      state11: MutableState<*>,
      state12: MutableState<*>,
      state13: MutableState<*>,
      state14: MutableState<*>,
      state15: MutableState<*>,
      owner: NavigationOwner,
      state16: MutableState<*>,
      state17: MutableState<*>,
      state18: MutableState<*>,
      state19: MutableState<*>,
      state20: MutableState<*>,
      state21: MutableState<*>,
      state22: MutableState<*>,
      state23: MutableState<*>,
      state24: MutableState<*>,
      state25: MutableState<*>,
      state26: MutableState<*>,
      state27: MutableState<*>,
      state28: MutableState<*>,
      state29: MutableState<*>,
      state30: MutableState<*>,
      state31: MutableState<*>,
    ): RestrictCategoryCallback = RestrictCategoryCallback(target,
        scope, context, state, state1, state2, state3, state4, state5, state6, state7, state8,
        state9, state10, state11, state12, state13, state14, state15, owner, state16, state17,
        state18, state19, state20, state21, state22, state23, state24, state25, state26, state27,
        state28, state29, state30, state31)
  }
}
