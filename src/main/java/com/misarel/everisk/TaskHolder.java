/*
 * Empty final class whose instance Agent creates once and keeps.
 */
package com.misarel.everisk;

public final class TaskHolder {
}
