/*
 * Runnable that calls performUpdate on the gallery it was built with.
 */
package com.pelvitec.customui;

class GalleryUpdateTask implements Runnable
{
  final Z7Gallery owner;
  
  GalleryUpdateTask(Z7Gallery gallery)
  {
    owner = gallery;
  }
  
  public void run()
  {
    owner.performUpdate();
  }
}
