/*
 * Declares a class with no fields or methods, so it holds no behavior.
 */
package com.solleto.operaction;

public class DownloadOperation {
}
