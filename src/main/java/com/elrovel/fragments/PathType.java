package com.elrovel.fragments;

/**
 * Type of a path to identify what it refers to
 */
public enum PathType {

	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering changes both.
	 */
	PathTypeFiles,

	PathTypeCommon,

	PathTypeBackup,

	PathTypeSearch;
}
