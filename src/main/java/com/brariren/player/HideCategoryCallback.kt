/*
 * Wraps a block of captured values as a no-argument callback. A CategoryActionTarget, a
 * CoroutineScope, a Context, a NavigationOwner, a list, two maps and 28 MutableState holders are
 * stored when the object is built. Calling the object hands all 35 of them, in a fixed order, to
 * hideCategory. Only references are kept, so each MutableState stays shared with the
 * code that built the object.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function0<Unit> lets an instance go anywhere a no-argument action returning Unit is
 * expected. The parameter order here, in create and in the forwarded call must stay identical.
 * Most entries share the type MutableState<*>, so two swapped arguments would still compile but
 * would hand the wrong holders to the callee.
 */
class HideCategoryCallback(
  val target: CategoryActionTarget,
  val scope: CoroutineScope,
  val context: Context,
  val state: MutableState<*>,
  val state1: MutableState<*>,
  val state2: MutableState<*>,
  val list: List<*>,
  val map: Map<*, *>,
  val state3: MutableState<*>,
  val state4: MutableState<*>,
  val state5: MutableState<*>,
  val map1: Map<*, *>,
  val state6: MutableState<*>,
  val state7: MutableState<*>,
  val state8: MutableState<*>,
  val state9: MutableState<*>,
  val owner: NavigationOwner,
  val state10: MutableState<*>,
  val state11: MutableState<*>,
  val state12: MutableState<*>,
  val state13: MutableState<*>,
  val state14: MutableState<*>,
  val state15: MutableState<*>,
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
  val state27: MutableState<*>
) : Function0<Unit> {
  /**
   * The same holders are passed on every call, so the callee reads whatever values they contain at
   * that moment, not the values from construction time.
   */
  override fun invoke(): Unit =
    hideCategory(
    target, scope, context, state, state1, state2, list, map, state3, state4, state5, map1, state6,
    state7, state8, state9, owner, state10, state11, state12, state13, state14, state15, state16,
    state17, state18, state19, state20, state21, state22, state23, state24, state25, state26,
    state27)

  companion object {
    // @JvmStatic makes create a static method on the class itself; it passes its arguments to the
    // constructor unchanged.
    @JvmStatic
    fun create(
      target: CategoryActionTarget,
      scope: CoroutineScope,
      context: Context,
      state: MutableState<*>,
      state1: MutableState<*>,
      state2: MutableState<*>,
      list: List<*>,
      map: Map<*, *>,
      state3: MutableState<*>,
      state4: MutableState<*>,
      state5: MutableState<*>,
      map1: Map<*, *>,
      state6: MutableState<*>,
      state7: MutableState<*>,
      state8: MutableState<*>,
      state9: MutableState<*>,
      owner: NavigationOwner,
      state10: MutableState<*>,
      state11: MutableState<*>,
      state12: MutableState<*>,
      state13: MutableState<*>,
      state14: MutableState<*>,
      state15: MutableState<*>,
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
    ): HideCategoryCallback = HideCategoryCallback(target,
        scope, context, state, state1, state2, list, map, state3, state4, state5, map1, state6,
        state7, state8, state9, owner, state10, state11, state12, state13, state14, state15,
        state16, state17, state18, state19, state20, state21, state22, state23, state24, state25,
        state26, state27)
  }
}
