/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.bellenor.zhuobo;

public abstract class ServiceStub {}
