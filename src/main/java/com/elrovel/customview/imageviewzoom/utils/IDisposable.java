/*
 * Contract for objects offering a single dispose() operation.
 */
package com.elrovel.customview.imageviewzoom.utils;

public interface IDisposable {
	void dispose();
}
