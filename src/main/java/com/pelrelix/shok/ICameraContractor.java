/*
 * Adds single-shot and show-gallery queries to the host contract.
 */
package com.pelrelix.shok;

public interface ICameraContractor extends IContractor {
	boolean isSingleShot();
	boolean shouldShowGallery();
}
