package com.sec.android.WSM;

/**
 * Takes the settings, a caller-supplied buffer and a byte count, returning an int.
 */
interface Callbackrecv {
  /** receive data using next transport channel
  */
  int recv(wsm_transport_settings_t settings, byte[] buffer, int nbytes);
}
