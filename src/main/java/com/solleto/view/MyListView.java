/*
 * Declares an empty class with no fields or methods.
 */
package com.solleto.view;

public class MyListView {
}
