package com.sec.android.WSM;

/**
 * Package-private callback. The int result is passed back to whoever calls destroy.
 */
interface Callbackdestroy {
  /** destroy next transport channel
  */
  int destroy(wsm_transport_settings_t settings);
}
