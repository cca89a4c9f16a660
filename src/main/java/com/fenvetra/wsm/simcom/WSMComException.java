/*
 * Checked exception for failed, malformed or rejected exchanges with the server.
 */
package com.fenvetra.wsm.simcom;

public class WSMComException extends Exception {
	public WSMComException() {
    }
    
    public WSMComException(final String msg) {
       super(msg);
    }
}
