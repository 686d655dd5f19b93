/*
 * Checked exception that carries only a message string and keeps a fixed serialization id.
 */
package com.obtezo.zuoyeshenqi.afanti.network;

public class ServerException extends Exception{
	private static final long serialVersionUID = 4171691810591671371L;

	public ServerException(String message){
		super(message);
	}
}
