package com.pelvitec.contact;

/**
 * Declares an empty package-private class with no members.
 */
class UnusedMarker {
}
