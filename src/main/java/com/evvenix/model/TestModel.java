/*
 * A BaseModel subtype with no fields or methods of its own.
 */
package com.evvenix.model;

public class TestModel extends BaseModel {
}
