package com.norrera;

/** The kind of player a screen uses. */
public enum PlayerType {
	STREAM
}
