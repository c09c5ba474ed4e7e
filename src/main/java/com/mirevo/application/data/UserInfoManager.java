/*
 * An empty class with no fields or methods, holding no state.
 */
package com.mirevo.application.data;

public class UserInfoManager {

}
