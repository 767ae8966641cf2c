/*
 * Empty public class with no fields or methods.
 */
package com.fenremex.msecurity;

public class DataBindingInfo {}
