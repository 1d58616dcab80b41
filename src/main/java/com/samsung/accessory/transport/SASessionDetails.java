/*
 * Keeps the session detail records of each accessory in a two-level map, keyed first by accessory
 * id and then by session id, behind this object's lock. The dispatcher asks which record should
 * send a queued message, passes the message to that record's transmitter, and reports any session
 * queue that has run empty to the transport manager.
 */
package com.samsung.accessory.transport;

import com.samsung.accessory.session.SAMessageItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured sessions of each accessory, as the dispatcher reads them: which record sends a
 * queued message, and what happens to a session queue that ran empty.
 */
public class SASessionDetails {
    private final SATransportManager mTransportManager;
    private final Map<Long, Map<Long, SASessionDetailRecord>> mRecords = new HashMap<Long, Map<Long, SASessionDetailRecord>>();

    SASessionDetails(SATransportManager transportManager) {
        mTransportManager = transportManager;
    }

    /**
     * Creates the accessory's inner map on first use. Returns the record it replaced for that
     * session, or null.
     */
    synchronized SASessionDetailRecord put(long accId, long sessionId, SASessionDetailRecord record) {
        Map<Long, SASessionDetailRecord> sessions = mRecords.get(accId);
        if (sessions == null) {
            sessions = new HashMap<Long, SASessionDetailRecord>();
            mRecords.put(accId, sessions);
        }
        return sessions.put(sessionId, record);
    }

    synchronized SASessionDetailRecord get(long accId, long sessionId) {
        Map<Long, SASessionDetailRecord> sessions = mRecords.get(accId);
        return (sessions == null) ? null : sessions.get(sessionId);
    }

    synchronized SASessionDetailRecord remove(long accId, long sessionId) {
        Map<Long, SASessionDetailRecord> sessions = mRecords.get(accId);
        return (sessions == null) ? null : sessions.remove(sessionId);
    }

    synchronized Map<Long, SASessionDetailRecord> getAll(long accId) {
        Map<Long, SASessionDetailRecord> sessions = mRecords.get(accId);
        // Returns a copy, so callers can iterate over it while other threads change the records.
        return (sessions == null) ? new HashMap<Long, SASessionDetailRecord>() : new HashMap<Long, SASessionDetailRecord>(sessions);
    }

    synchronized Map<Long, SASessionDetailRecord> removeAll(long accId) {
        // Detaches the accessory's whole inner map and returns it. An unknown accessory gives an
        // empty map, not null.
        Map<Long, SASessionDetailRecord> sessions = mRecords.remove(accId);
        return (sessions == null) ? new HashMap<Long, SASessionDetailRecord>() : sessions;
    }

    public SASessionDetailRecord getSessionDetailToTransmit(long accId, SASessionQueue sessionQueue, SAMessageItem messageItem) {
        // The record is chosen by the queue's session id alone; the message item plays no part in
        // the choice.
        return get(accId, sessionQueue.getSessionId());
    }

    public void removeEmptySQFromPQ(long accId, SASessionQueue sessionQueue) {
        // Checked without this object's lock. A queue that still holds messages is left alone.
        if (sessionQueue.isEmpty()) {
            mTransportManager.onSessionQueueEmpty(accId, sessionQueue);
        }
    }

    /**
     * Returns the transmitter's result: 0 sent, 2 link dormant, anything else failed.
     */
    public int transmitMessage(long accId, SAMessageItem messageItem, SASessionDetailRecord record) {
        // The record must not be null, so a null result from getSessionDetailToTransmit has to be
        // handled before this call.
        return record.mTransmitter.send(accId, messageItem);
    }
}
