/*
 * Abstract serializable root type that carries the shared UTF-8 charset name.
 */
package com.almelia.yidudao.bean;

import java.io.Serializable;

/**
 * 基类
 */
public abstract class Base implements Serializable {

	/**
	 * Charset name string, usable wherever an encoding is passed by name.
	 */
	public static final String UTF8 = "UTF-8";
}
