/*
 * Pairs an optional name with a raw List kept as passed; the one-argument constructor leaves name
 * null.
 */
package com.pelvitec.eas.model;

import java.util.List;

/**
 * A nice helper for name value pairs
 *
 */
public class NamedValues
{
	private String name;
	private List values;

	public NamedValues(List values) {
		this.values = values;
	}

	public NamedValues(String name, List values)
	{
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public List getValues() {
		return values;
	}
}
