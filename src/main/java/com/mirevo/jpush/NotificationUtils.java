/*
 * Declares a public class in this package that has no members.
 */
package com.mirevo.jpush;

public class NotificationUtils {
}
