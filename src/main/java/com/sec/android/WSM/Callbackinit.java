package com.sec.android.WSM;

/**
 * Package-private callback. The int result is passed back to whoever calls init.
 */
interface Callbackinit {
  /** init next transport channel
  */
  int init(wsm_transport_settings_t settings);
}
