package com.evvenix.net;

/**
 * A request parameter: name and value.
 */
public class Parameter {
    public String name;
    public String value;
}
