/*
 * Wraps a smaller no-argument callback. It captures a CategoryActionTarget, a NavigationOwner and
 * 13 MutableState holders, with no CoroutineScope or Context. Invoking it passes all 15 to a
 * dismissCategoryMenu, in the order they were declared.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class CategoryMenuDismissCallback(
  val target: CategoryActionTarget,
  val state: MutableState<*>,
  val owner: NavigationOwner,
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
  val state12: MutableState<*>
) : Function0<Unit> {
  /**
   * Every call forwards the same holder references, so the callee works on their current contents.
   * The target and the owner are passed through unchanged.
   */
  override fun invoke(): Unit =
    dismissCategoryMenu(
    target, state, owner, state1, state2, state3, state4, state5, state6, state7, state8, state9,
    state10, state11, state12)

  companion object {
    // This static factory mirrors the constructor argument for argument.
    @JvmStatic
    fun create(
      target: CategoryActionTarget,
      state: MutableState<*>,
      owner: NavigationOwner,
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
    ): CategoryMenuDismissCallback = CategoryMenuDismissCallback(target,
        state, owner, state1, state2, state3, state4, state5, state6, state7, state8, state9,
        state10, state11, state12)
  }
}
