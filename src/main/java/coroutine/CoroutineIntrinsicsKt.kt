@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates unintercepted instance of coroutine with receiver type [R] and result type [T].
 * This function creates a new, fresh instance of suspendable computation every time it is invoked.
 */
public fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Debug probes may wrap the completion, so the wrapped value is the one passed on to both
    // branches.
    val probeCompletion = probeCoroutineCreated(completion)
    // A compiled suspend lambda is its own state machine, so create builds a fresh instance bound
    // to the receiver; other suspend functions are wrapped below.
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        // Plain suspend functions take the continuation as their last argument, so they are called
        // as a two-argument function.
        createCoroutineFromSuspendFunction(probeCompletion) {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, it)
        }
    }
}

private inline fun <T> createCoroutineFromSuspendFunction(
    completion: Continuation<T>,
    crossinline block: (Continuation<T>) -> Any?
): Continuation<Unit> {
    val context = completion.context
    // label == 0 when coroutine is not started yet (initially) or label == 1 when it was
    return if (context == EmptyCoroutineContext)
        // RestrictedContinuationImpl only accepts an empty context; any other context needs
        // ContinuationImpl so it can be intercepted.
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        // The label moves before the block runs, so a resume after the block
                        // suspends goes to state 1.
                        label = 1
                        // A coroutine started with a failure throws here and never runs the block.
                        result.getOrThrow() // Rethrow exception if trying to start with exception
                        block(this) // run the block, may return or suspend
                    }
                    1 -> {
                        // State 2 makes any further resume fail instead of delivering a second
                        // result.
                        label = 2
                        result.getOrThrow() // this is the result if the block had suspended
                    }
                    else -> error("This coroutine had already completed")
                }
        }
    else
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        // Same states as the restricted branch: 0 starts, 1 receives the suspended
                        // result, 2 rejects more resumes.
                        label = 1
                        result.getOrThrow() // Rethrow exception if trying to start with exception
                        block(this) // run the block, may return or suspend
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow() // this is the result if the block had suspended
                    }
                    else -> error("This coroutine had already completed")
                }
        }
}

/**
 * Returns the intercepted continuation of a [ContinuationImpl], otherwise this continuation.
 */
public fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this
