/*
 * Fetches the full tournament list from tournaments.json without parameters.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.TournamentList;

public class GetTournament extends BaseGetRequest<TournamentList> {

	public GetTournament() {
		super(TournamentList.class, "tournaments.json");

	}
}
