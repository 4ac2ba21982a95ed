/*
 * Reasons for stopping playback; the notification's stop button passes HUMAN.
 */
package com.evsaro.rdkmobile.ui;

public enum StopCondition {
    HUMAN,
    PHONE
}
