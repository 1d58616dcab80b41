/*
 * Keeps a registry of transport entries keyed by settings.id and routes each lifecycle call to the
 * callback slots held in that entry's settings. transport_set only records an entry;
 * transport_create must follow before the other calls, since it fills empty callback slots with
 * Bluetooth server or client defaults and then runs init. Each lookup scans linearly for the first
 * matching id and returns -1 when none matches.
 */
package com.sec.android.WSM;

import java.util.ArrayList;

public class Transport
{
	/**
	 * Ids are not checked for uniqueness, so with duplicates the lookups only reach the earliest
	 * remaining entry.
	 */
	ArrayList<List_transport> ltransport = new ArrayList<List_transport>();
	/**
	 * One callback holder is shared by every entry, so each init overwrites its adapter and UUID,
	 * and open uses the UUID from the most recent init.
	 */
	Transportcallback wsmcallback = new Transportcallback();

	/**
	 * Both the entry and the transport point at the same settings object, so callbacks installed
	 * later by transport_create are visible through either reference. Always returns 1.
	 */
	public int transport_set(wsm_transport_settings_t settings, transport_t transport) {
		List_transport newlt = new List_transport();
		newlt.settings = settings;
		transport.settings = settings;
		newlt.transport = transport;
		ltransport.add(newlt);
		return 1;
	}
	
	public int transport_create(int id) {
		List_transport lt_tmp = null;
		boolean found = false;
		for (int i = 0; i < ltransport.size(); i++) {
			lt_tmp = ltransport.get(i);
			if (lt_tmp.settings.id == id) {
				found = true;
				break;
			}
		}
		if (found == false)
			return -1;

		// WSM_SERVER selects the server defaults and any other identity the client ones. Only null
		// slots are filled, so callbacks set by the caller are kept.
		if (lt_tmp.settings.identity == wsm_identity_t.WSM_SERVER)
			transport_bt_server_init(lt_tmp.transport);
		else
			transport_bt_client_init(lt_tmp.transport);

		return lt_tmp.transport.settings.callbacks.connection.init.init(lt_tmp.transport.settings);
	}

	public int transport_open(int id) {
		List_transport lt_tmp = null;
		boolean found = false;

		for (int i = 0; i < ltransport.size(); i++) {
			lt_tmp = ltransport.get(i);
			if (lt_tmp.settings.id == id) {
				found = true;
				break;
			}
		}
		if (found == false)
			return -1;

		// Any negative result from open becomes -1 and any other result becomes 1.
		if (lt_tmp.transport.settings.callbacks.connection.open.open(lt_tmp.transport.settings) < 0)
			return -1;

		return 1;       
	}

	public int transport_close(int id) {
		List_transport lt_tmp = null;
		boolean found = false;
		for (int i = 0; i < ltransport.size(); i++) {
			lt_tmp = ltransport.get(i);
			if (lt_tmp.settings.id == id) {
				found = true;
				break;
			}
		}
		if (found == false)
			return -1;

		return lt_tmp.transport.settings.callbacks.connection.close.close(lt_tmp.transport.settings);
    }

	public int transport_destroy(int id) {
		List_transport lt_tmp = null;
		int foundidx = 0;
		boolean found = false;
		for (int i = 0; i < ltransport.size(); i++) {
			lt_tmp = ltransport.get(i);
			if (lt_tmp.settings.id == id) {
				found = true;
				foundidx = i;
				break;
			}
		}

		if (found == false)
			return -1;

		// The entry is removed whatever destroy returns.
		int ret = lt_tmp.transport.settings.callbacks.connection.destroy.destroy(lt_tmp.transport.settings);
		ltransport.remove(foundidx);
		return ret;
	}

	public int transport_send(int id, byte[] data, int size) {
		// Only null data and a zero size are rejected here. A negative size or one larger than the
		// array reaches the send callback, and the default one returns -1 when its write throws.
		if (data == null || size == 0)
			return -1;

		int sendsize;
		List_transport lt_tmp = null;
		boolean found = false;
		for (int i = 0; i < ltransport.size(); i++) {
			lt_tmp = ltransport.get(i);
			if (lt_tmp.settings.id == id) {
				found = true;
				break;
			}
		}
		if (found == false)
			return -1;

		if ((sendsize = lt_tmp.transport.settings.callbacks.packet.send.send(lt_tmp.transport.settings, data, size)) < 0)
			return -1;
		return sendsize;
	}

	public int transport_receive(int id, byte[] data, int size) {
		if (data == null || size == 0)
			return -1;

		int receivesize = 0;
		List_transport lt_tmp = null;
		boolean found = false;

		for (int i = 0; i < ltransport.size(); i++) {
			lt_tmp = ltransport.get(i);
			if (lt_tmp.settings.id == id){
				found = true;
				break;
			}
		}
		if (found == false)
			return -1;
		
		// The default receive may fill fewer than size bytes, so callers must use the returned
		// count.
		if ((receivesize = lt_tmp.transport.settings.callbacks.packet.receive.recv(lt_tmp.transport.settings, data, size)) < 0)
			return -1;
		
		return receivesize;
	}

	private void transport_bt_server_init(transport_t transport) {
        // The default open and close are installed only while no listening socket is set.
        if (transport.settings.gateway.server.server_socket == null) {
        	if (transport.settings.callbacks.connection.open == null)
        		transport.settings.callbacks.connection.open = wsmcallback.callback_server_open;
        	if (transport.settings.callbacks.connection.close == null)
        		transport.settings.callbacks.connection.close = wsmcallback.callback_server_close;
        }

       	if (transport.settings.callbacks.packet.send == null)
        	transport.settings.callbacks.packet.send = wsmcallback.callbacksend;
        if (transport.settings.callbacks.packet.receive == null)
        	transport.settings.callbacks.packet.receive = wsmcallback.callbackrecv;
        if (transport.settings.callbacks.connection.init == null)
        	transport.settings.callbacks.connection.init = wsmcallback.callback_server_init;
        if (transport.settings.callbacks.connection.destroy == null)
        	transport.settings.callbacks.connection.destroy = wsmcallback.callback_server_destroy;
	}

	private void transport_bt_client_init(transport_t transport) {
        // The default open and close are installed only while no client socket is set.
        if (transport.settings.gateway.client_socket == null) {
        	if (transport.settings.callbacks.connection.open == null)
        		transport.settings.callbacks.connection.open = wsmcallback.callback_client_open;
        	if (transport.settings.callbacks.connection.close == null)
        		transport.settings.callbacks.connection.close = wsmcallback.callback_client_close;
        }

       	if (transport.settings.callbacks.packet.send == null)
        	transport.settings.callbacks.packet.send = wsmcallback.callbacksend;
        if (transport.settings.callbacks.packet.receive == null)
        	transport.settings.callbacks.packet.receive = wsmcallback.callbackrecv;
        if (transport.settings.callbacks.connection.init == null)
        	transport.settings.callbacks.connection.init = wsmcallback.callback_client_init;
        if (transport.settings.callbacks.connection.destroy == null)
        	transport.settings.callbacks.connection.destroy = wsmcallback.callback_client_destroy;
	}
}
