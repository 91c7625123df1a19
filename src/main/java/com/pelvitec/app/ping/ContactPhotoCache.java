package com.pelvitec.app.ping;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelvitec.Z7.shared.Z7Logger;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Photos are keyed by contact id and held through weak references, so their bitmaps can be
 * collected. A collected entry is loaded again on the next request.
 */
public final class ContactPhotoCache {

  /** Cache for all contacts photos */
  private WeakHashMap photoCache;

  public ContactPhotoCache(PingHomeScreen screen) {
    this.screen = screen;
    photoCache = new WeakHashMap();
  }

  final PingHomeScreen screen;

  /**
   * Retrieve a contact's photo.
   * 
   * @param contactId the ID of the contact for which to fetch a photo
   * @return a Bitmap or null
   */
  public Bitmap getPhoto(long contactId) {
    // Long.valueOf gives a key that compares by value, so equal ids find the same entry.
    WeakReference refBitmap = (WeakReference) photoCache.get(Long.valueOf(contactId));
    if(refBitmap != null && refBitmap.get() != null) {
      //now if we have already fetch the contact photo, we ll return it from cache
      //if we have it in cache and couldn't gc it either
      return (Bitmap) refBitmap.get();
    } else {
      // A null decode result is cached too. Its reference reads null, so the next request loads it
      // again.
      synchronized(photoCache){
        //fetch the contact photo from CP
        refBitmap = new WeakReference(loadContactPhoto(contactId));
        photoCache.put(Long.valueOf(contactId), refBitmap);
        return (Bitmap) refBitmap.get();
      }
    }
  }


  /**
   * Load photo associated with a contact.
   */
  private Bitmap loadContactPhoto(long contactId) {
    // contactId is for photo the KEY
    Uri contactUri = ContentUris.withAppendedId(
        ContactsContract.Contacts.CONTENT_URI, contactId);
    // A contact without a photo gets screen.defaultPhoto, and an undecodable stream gives null.
    // The stream is closed on every path, and close errors are only logged.
    InputStream photoDataStream = ContactsContract.Contacts
        .openContactPhotoInputStream(screen.getContentResolver(),
            contactUri);
    try {
      if (photoDataStream == null)
        return screen.defaultPhoto;

      return BitmapFactory.decodeStream(photoDataStream);
    } finally {
      // Close resources
      if (photoDataStream != null) {
        try {
          photoDataStream.close();
        } catch (Exception e) {
          if (Z7Logger.isLoggable(java.util.logging.Level.SEVERE)) {
            Z7Logger.log(java.util.logging.Level.SEVERE, "PingHomeScreen",
                "Error on Image Inputstream.close() ", e);
          }
        }
      }
    }
  }

}
