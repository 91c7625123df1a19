/*
 * Empty package-private class with no fields or methods.
 */
package com.pelvitec.customui;

class PlaceholderStub {

}
