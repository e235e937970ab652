package com.evvenix.net;

/**
 * A request parameter, the element type of HttpUtil.postParameters's list.
 */
public class Parameter {
}
