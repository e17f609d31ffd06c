/*
 * Concrete list type of Photo, the result class of the photos request.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.Photo;

import java.util.ArrayList;

public class PhotoListResult extends ArrayList<Photo> {

}
