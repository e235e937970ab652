package com.evvenix.model;

public class WallModel extends BaseModel {
}
