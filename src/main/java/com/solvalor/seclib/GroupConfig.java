package com.solvalor.seclib;

/**
 * Group of the addGroup natives; the application adds no group of its own.
 */
public class GroupConfig {
}
