/*
 * Holds four callbacks for the init, open, close and destroy steps.
 */
package com.sec.android.WSM;

class Connection {

	public Callbackinit		init;
	public Callbackopen		open;
	public Callbackclose	close;
	public Callbackdestroy	destroy;

}
