/*
 * A bean holding one message string, read and set through its getter and setter.
 */
package com.lorrovan.mobi.module;

/**
 * The "message" text of a server answer (intro text, or a report's result).
 */
public class Messageintro {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
