// Stand-in for Universal Image Loader's ImageScaleType, written for this project.
package com.nostra13.universalimageloader.core.assist;

/** How a decoded image is reduced to the target size; it never ends up smaller than the target. */
public enum ImageScaleType {
	/** Subsampled by a whole number. */
	IN_SAMPLE_INT,
	/** Subsampled by a power of two. */
	IN_SAMPLE_POWER_OF_2,
	/** Subsampled, then scaled to fit the target exactly in one dimension. */
	EXACTLY_STRETCHED
}
