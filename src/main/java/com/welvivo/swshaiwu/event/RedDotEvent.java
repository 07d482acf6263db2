/*
 * Carries no data; only its type distinguishes this event from others.
 */
package com.welvivo.swshaiwu.event;

public class RedDotEvent {
}
