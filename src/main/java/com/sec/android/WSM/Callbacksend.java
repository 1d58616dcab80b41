package com.sec.android.WSM;

/**
 * Takes the settings, a caller-supplied buffer and a byte count, returning an int.
 */
interface Callbacksend {
  /** send data using next transport channel
  */
  int send(wsm_transport_settings_t settings, byte[] buffer, int nbytes);
}
