package com.evvenix.model;

public class MyFavItemModel extends BaseModel {
}
