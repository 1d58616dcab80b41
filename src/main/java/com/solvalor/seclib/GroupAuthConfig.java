package com.solvalor.seclib;

/**
 * Group authentication request of the sca* natives; the application sets none of it.
 */
public class GroupAuthConfig {
}
