// Stand-in for Universal Image Loader's QueueProcessingType, written for this project.
package com.nostra13.universalimageloader.core.assist;

/** The order in which the loader's own pool takes waiting tasks. */
public enum QueueProcessingType {
	FIFO, LIFO
}
