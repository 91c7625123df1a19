/*
 * Empty package-private class with no fields or methods.
 */
package com.pelvitec.codec;

class Marker
{
}
