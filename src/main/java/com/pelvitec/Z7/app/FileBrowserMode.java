/*
 * Modes of the file browser: inserting a file, selecting one file, or selecting several.
 */
package com.pelvitec.Z7.app;

enum FileBrowserMode
{
  FILE_INSERTION,
  FILE_SELECTION,
  MULTIPLE_FILE_SELECTION
}
