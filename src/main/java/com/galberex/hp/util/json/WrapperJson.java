/*
 * Mutable holder that bundles a command class number, a command name and an arbitrary payload
 * object. The fields are set through the constructor or the setters.
 */
package com.galberex.hp.util.json;

public class WrapperJson {

	private int command_class;
	private String command;
	/**
	 * The payload is untyped, so callers cast it to whatever type the command expects.
	 */
	private Object object;

	public WrapperJson(int command_class, String command, Object object) {
		this.command_class = command_class;
		this.command = command;
		this.object = object;
	}

	public String getCommand() {
		return this.command;
	}

	public int getCommandClass() {
		return this.command_class;
	}

	public Object getObject() {
		return this.object;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setCommandClass(int command_class) {
		this.command_class = command_class;
	}

	public void setObject(Object object) {
		this.object = object;
	}

}
