/*
 * Singleton callback that stops the timer alarm through TimerAlarm.stoppen when invoked.
 */
package de.melrivia.kayhermes

internal object TimerStopper : () -> Unit {
    override fun invoke() = TimerAlarm.stoppen()
}
