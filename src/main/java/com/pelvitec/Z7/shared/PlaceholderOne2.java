/*
 * Empty class with no fields, methods or behaviour.
 */
package com.pelvitec.Z7.shared;

public class PlaceholderOne2 {

}
