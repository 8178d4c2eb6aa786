/*
 * Declares an empty public class with no fields, methods or constructors of its own.
 */
package com.caldevik.cnbetareader.util;

public class ContentTemplate {
}
