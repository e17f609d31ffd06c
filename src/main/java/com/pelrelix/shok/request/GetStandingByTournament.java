/*
 * Fetches standings for one tournament, passing tournament_id only when it is non-empty.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.StandingData;

public class GetStandingByTournament extends BaseGetRequest<StandingData> {
	public GetStandingByTournament(String tournamentId) {
		super(StandingData.class, "standings.json");

		addParams("tournament_id", tournamentId);
	}
}
