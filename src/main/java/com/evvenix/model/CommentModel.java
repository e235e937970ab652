package com.evvenix.model;

public class CommentModel extends BaseModel {
}
