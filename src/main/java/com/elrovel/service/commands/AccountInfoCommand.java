/*
 * Fetches the signed-in account's details with a GET request to the account info URL and hands
 * them back as a Parcelable in a Bundle. The base command supplies the URL and the method, then
 * passes the response body to readAndConvertDataFromServer for parsing.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.AccountInfo;
import com.elrovel.service.Command;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class AccountInfoCommand extends Command {

	public static final String ACTION = "action.ACCOUNT_INFO";

	public static final String ACCOUNT_INFO_PARCELABLE = "extra.ACCOUNT_INFO_PARCELABLE";

	public AccountInfoCommand(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		return new URL(ServerUrls.getAccountInfoUrl(context));
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody responseBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {
		ObjectMapper mapper = new ObjectMapper();
		// Jackson maps the whole body onto AccountInfo, and malformed JSON throws out of this
		// method rather than giving an empty Bundle.
		AccountInfo readDataModel = mapper.readValue(responseBody.bytes(), AccountInfo.class);
		Bundle data = new Bundle();
		// A body holding the JSON literal null makes readValue return null, and the returned
		// Bundle then has no ACCOUNT_INFO_PARCELABLE entry.
		if (readDataModel != null) {
			data.putParcelable(ACCOUNT_INFO_PARCELABLE, readDataModel);
		}

		return data;
	}

	@Override
	protected String getRequestMethod() {
		return "GET";
	}
}
