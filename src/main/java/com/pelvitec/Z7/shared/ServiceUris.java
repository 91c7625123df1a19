/*
 * Constants: binder-scheme URIs that name each service interface by authority; commonUri, emailUri
 * and instantMessagingUri also carry a version query parameter, while feedUri and pingUri carry
 * only a scheme and an authority.
 */
package com.pelvitec.Z7.shared;

import android.net.Uri;

/**
 * Uri		common definition for services binder uris.
 * 
 */
public interface ServiceUris
{

  /**
   * String.valueOf on a string literal returns it unchanged.
   */
  public static final Uri commonUri = new Uri.Builder().scheme("binder").authority("IZ7Common").appendQueryParameter("version", String.valueOf("48003db9d7244a2e54594686cd27ddb4")).build();
  public static final Uri emailUri = new Uri.Builder().scheme("binder").authority("IZ7Email").appendQueryParameter("version", String.valueOf("6ced2c8ec5b1b4d49c860f8d38f982f4")).build();
  public static final Uri instantMessagingUri = new Uri.Builder().scheme("binder").authority("IZ7DeviceInstantMessagingAPI").appendQueryParameter("version", String.valueOf("0b5da048b4a33a16720f3aec910cfda4")).build();
  public static final Uri feedUri = new Uri.Builder().scheme("binder").authority("IZ7DeviceFeedAPI").build();
  public static final Uri pingUri = new Uri.Builder().scheme("binder").authority("IZ7DevicePingAPI").build();

}
