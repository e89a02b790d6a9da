/*
 * Pairs one session with its list of sets. @Expose marks both for Gson when it requires that
 * annotation, and sets starts empty.
 */
package com.qualario.jetblackpro.onlineservice.file;

import com.google.gson.annotations.Expose;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;

import java.util.ArrayList;
import java.util.List;

public class SessionAndSets {
	@Expose
	public SessionModel session;

	@Expose
	public List<SessionSetModel> sets = new ArrayList<>();
}
