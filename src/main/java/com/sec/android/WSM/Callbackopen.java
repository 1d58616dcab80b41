package com.sec.android.WSM;

/**
 * Package-private callback. The int result is passed back to whoever calls open.
 */
interface Callbackopen {
  /** open next transport channel
  */
  int open(wsm_transport_settings_t settings);
}
