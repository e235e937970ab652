/*
 * A BaseModel subtype that adds no fields or methods of its own.
 */
package com.evvenix.model;

public class MyFavHeroModel extends BaseModel {
}
