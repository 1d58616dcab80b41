package com.solvalor.seclib;

/**
 * Element of the group list that scaGetGroupSessionIDList fills; the application reads none.
 */
public class GroupNameInfo {
}
