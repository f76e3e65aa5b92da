/*
 * Declares an empty LoginDialog class with no fields or methods.
 */
package com.meltanex;

public class LoginDialog {}
