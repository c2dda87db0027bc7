/*
 * Wraps a no-argument callback built around a Channel. It also captures a CoroutineScope, a
 * Context, a NavigationOwner and 17 MutableState holders. Calling the object forwards all 21
 * values, in declaration order, to hideLiveChannel. Only references are held, so state
 * changes made elsewhere through these holders reach the callee.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The Context sits seventh, after state3, and the owner sits eleventh, after state6. Those
 * positions must match in the constructor, in create and in invoke, because the surrounding
 * MutableState arguments are interchangeable by type.
 */
class HideChannelCallback(
  val channel: Channel,
  val scope: CoroutineScope,
  val state: MutableState<*>,
  val state1: MutableState<*>,
  val state2: MutableState<*>,
  val state3: MutableState<*>,
  val context: Context,
  val state4: MutableState<*>,
  val state5: MutableState<*>,
  val state6: MutableState<*>,
  val owner: NavigationOwner,
  val state7: MutableState<*>,
  val state8: MutableState<*>,
  val state9: MutableState<*>,
  val state10: MutableState<*>,
  val state11: MutableState<*>,
  val state12: MutableState<*>,
  val state13: MutableState<*>,
  val state14: MutableState<*>,
  val state15: MutableState<*>,
  val state16: MutableState<*>
) : Function0<Unit> {
  /**
   * This returns Unit and does no work of its own. Repeated calls pass the same Channel and
   * holders each time.
   */
  override fun invoke(): Unit =
    hideLiveChannel(
    channel, scope, state, state1, state2, state3, context, state4, state5, state6, owner, state7,
    state8, state9, state10, state11, state12, state13, state14, state15, state16)

  companion object {
    // create is reachable as a static method from Java and returns a new instance holding exactly
    // the arguments given.
    @JvmStatic
    fun create(
      channel: Channel,
      scope: CoroutineScope,
      state: MutableState<*>,
      state1: MutableState<*>,
      state2: MutableState<*>,
      state3: MutableState<*>,
      context: Context,
      state4: MutableState<*>,
      state5: MutableState<*>,
      state6: MutableState<*>,
      owner: NavigationOwner,
      state7: MutableState<*>,
      state8: MutableState<*>,
      state9: MutableState<*>,
      state10: MutableState<*>,
      state11: MutableState<*>,
      state12: MutableState<*>,
      state13: MutableState<*>,
      state14: MutableState<*>,
      state15: MutableState<*>,
      state16: MutableState<*>,
    ): HideChannelCallback = HideChannelCallback(channel,
        scope, state, state1, state2, state3, context, state4, state5, state6, owner, state7,
        state8, state9, state10, state11, state12, state13, state14, state15, state16)
  }
}
