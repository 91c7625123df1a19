/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelvitec.Z7.provider;

class UnusedPlaceholder {
}
