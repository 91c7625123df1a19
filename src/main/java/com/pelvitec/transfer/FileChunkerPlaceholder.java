/*
 * Declares an empty package-private class with no members.
 */
package com.pelvitec.transfer;

class FileChunkerPlaceholder {

}
