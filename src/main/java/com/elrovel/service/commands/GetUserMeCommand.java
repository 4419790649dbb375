/*
 * Requests the current user's account info with GET, parses it as UserMeAccountInfo and returns it
 * as a Parcelable under USER_ME_INFO_PARCELABLE, or an empty Bundle when the body parses to null.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.UserMeAccountInfo;
import com.elrovel.service.Command;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class GetUserMeCommand extends Command {

	public static final String ACTION = "action.USER_ME";
	
	public final static String USER_ME_INFO_PARCELABLE = "extra.USER_ME_INFO_PARCELABLE";

	public GetUserMeCommand(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		return new URL(ServerUrls.getUserMeUrl(context));
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody responseBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {
		ObjectMapper mapper = new ObjectMapper();

		// Malformed JSON makes readValue throw, and the exception leaves through the declared
		// throws clause.
		UserMeAccountInfo info = mapper.readValue(responseBody.bytes(), UserMeAccountInfo.class);

		Bundle result = new Bundle();
		// Jackson returns null only for a body that is the JSON literal null.
		if (info != null) {
			result.putParcelable(GetUserMeCommand.USER_ME_INFO_PARCELABLE,
					info);
		}
		return result;
	}
	
	@Override
	protected String getRequestMethod() {
		return "GET";
	}

}
