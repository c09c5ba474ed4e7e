package com.mirevo.application.common;

/**
 * Helper for hiding a screen's title bar. WeBizFragment keeps one; nothing is called on it.
 */
public class TitleHiddenHelper {
}
