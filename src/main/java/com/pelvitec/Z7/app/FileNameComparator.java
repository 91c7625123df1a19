/*
 * Orders files by name alone, ignoring case, so "b.txt" sorts before "C.txt"; the parent path is
 * not compared.
 */
package com.pelvitec.Z7.app;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator
    implements Comparator<File>
{
  public int compare (File f1, File f2)
  {
    return compareByName (f1, f2);
  }


  public int compareByName (File f1, File f2)
  {
    return f1.getName ().compareToIgnoreCase (f2.getName ());
  }

}
