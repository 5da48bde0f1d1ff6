/*
 * Marker interface that makes implementing models, such as App, Serializable.
 */
package com.ralreria.android.model;

import java.io.Serializable;

public interface IItem extends Serializable{

}
