/*
 * Builds the list of running tournaments with their standings: it fetches all tournaments, keeps
 * each whose start-to-end interval contains the current time, and for each kept one makes a second
 * GET to standings.json to attach its categories. The calls run one after another on the request
 * thread.
 */
package com.pelrelix.shok.request;

import android.net.Uri;

import com.pelrelix.shok.domain.Category;
import com.pelrelix.shok.domain.Tournament;
import com.pelrelix.shok.parsedata.StandingData;
import com.pelrelix.shok.parsedata.TournamentList;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.utility.HttpRequest;
import com.google.gson.Gson;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class GetTournamentAndStanding extends SpringAndroidSpiceRequest<TournamentList> {

	public GetTournamentAndStanding() {
		super(TournamentList.class);

	}

	@Override
	public TournamentList loadDataFromNetwork() throws Exception {
		String tournamentUrl = Uri.parse(GeneralUtil.getApiUrl() + "tournaments.json").buildUpon().toString();
		String standingUrl = GeneralUtil.getApiUrl() + "standings.json";

		HttpRequest request = HttpRequest.get(tournamentUrl);
		Gson gson = new Gson();
		TournamentList tournaments = gson.fromJson(request.body(), TournamentList.class);

		TournamentList result = new TournamentList();
		DateTime now = DateTime.now();

		// A null parse of the tournament body leaves the result empty.
		if (tournaments != null) {
			for (Tournament tournament : tournaments) {

				DateTime start = GeneralUtil.stringToDateTime(tournament.getStarting(), "yyyy-MM-dd HH:mm:ss ZZZ");
				DateTime end = GeneralUtil.stringToDateTime(tournament.getEnding(), "yyyy-MM-dd HH:mm:ss ZZZ");
				// Joda intervals include the start and exclude the end: with start 10:00 and end
				// 12:00, a now of 12:00 is not contained; an end before the start makes the
				// constructor throw.
				Interval interval = new Interval(start, end);

				if (interval.contains(now)) {
					Uri.Builder uriBuilder = Uri.parse(standingUrl).buildUpon();
					uriBuilder.appendQueryParameter("tournament_id", tournament.getUid());
					HttpRequest standingRequest = HttpRequest.get(uriBuilder.toString());

					// On a non-OK standing response the tournament is still added, just without
					// categories.
					if (standingRequest.ok()) {
						String standingResult = standingRequest.body();
						StandingData standing = gson.fromJson(standingResult, StandingData.class);

						if (standing.getCategories() != null) {
							for (Category cat : standing.getCategories()) {
								// Copies the standing's ending onto every category before the list
								// is attached to the tournament.
								cat.setTournamentEnding(standing.getEnding());
							}
						}
						tournament.setCategory(standing.getCategories());
					}

					result.add(tournament);
				}
			}
		}

		return result;
	}
}
