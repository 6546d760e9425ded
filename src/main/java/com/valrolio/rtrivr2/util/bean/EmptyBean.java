/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.valrolio.rtrivr2.util.bean;

public class EmptyBean {}
