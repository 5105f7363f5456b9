/*
 * Joins the read and state-change callbacks of a stream into one listener type.
 */
package com.beldetia.io;

public interface IStreamListener extends IStreamReadListener, IStreamStateChangedListener {
}
