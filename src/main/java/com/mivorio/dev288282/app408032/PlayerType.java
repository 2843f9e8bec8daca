/*
 * A one-value enum naming the stream player kind.
 */
package com.mivorio.dev288282.app408032;

/**
 * The kind of player a screen drives; the radio screens play streams.
 */
public enum PlayerType {
	STREAM
}
