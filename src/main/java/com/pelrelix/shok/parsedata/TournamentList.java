/*
 * Concrete list type of Tournament, the result class of both tournament requests.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.Tournament;

import java.util.ArrayList;

public class TournamentList extends ArrayList<Tournament> {
	private static final long serialVersionUID = 1764317913493862995L;
}
