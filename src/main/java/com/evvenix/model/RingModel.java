/*
 * A BaseModel subtype that declares nothing beyond what BaseModel provides.
 */
package com.evvenix.model;

public class RingModel extends BaseModel {
}
