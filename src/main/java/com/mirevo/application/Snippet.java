/*
 * Holds an entry point that does nothing when run.
 */
package com.mirevo.application;

public class Snippet {
	
	public static void main(String[] args) {
	}
}
