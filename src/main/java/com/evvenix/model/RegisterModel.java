package com.evvenix.model;

public class RegisterModel extends BaseModel {
}
