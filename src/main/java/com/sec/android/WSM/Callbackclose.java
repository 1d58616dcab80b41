package com.sec.android.WSM;

/**
 * Package-private callback. The int result is passed back to whoever calls close.
 */
interface Callbackclose {
  /** close next transport channel
  */
  int close(wsm_transport_settings_t settings);
}
