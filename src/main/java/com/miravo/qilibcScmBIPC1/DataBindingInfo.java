/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.miravo.qilibcScmBIPC1;

public class DataBindingInfo {}
