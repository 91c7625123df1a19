/*
 * Chooses between the Triple DES and single DES setups that DesCipher builds.
 */
package com.pelvitec.Z7.common.f;

public enum CipherAlgorithm {

  TripleDES,
  DES;
}
