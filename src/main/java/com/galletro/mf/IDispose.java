package com.galletro.mf;

/**
 * A plug-in remote that releases what it holds when its broker is disposed.
 */
public interface IDispose {
	void dispose();
}
