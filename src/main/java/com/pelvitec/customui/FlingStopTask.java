/*
 * Runnable that clears the gallery's fling-stop pending flag, then calls onFlingStopped.
 */
package com.pelvitec.customui;

class FlingStopTask implements Runnable
{
  final Z7Gallery owner;
  
  FlingStopTask(Z7Gallery gallery)
  {
    owner = gallery;
  }
  
  public void run()
  {
    owner.flingStopPending = false;
    owner.onFlingStopped();
  }
}
