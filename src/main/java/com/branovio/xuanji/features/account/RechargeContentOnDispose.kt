/*
 * Detaches a lifecycle observer from its owner when a Compose disposable effect is disposed.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RechargeContentOnDispose(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult { override fun dispose() { owner.lifecycle.removeObserver(observer) } }
