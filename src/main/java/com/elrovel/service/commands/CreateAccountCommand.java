/*
 * Registers a new account with a POST whose fields are split between the URL and the body. getUrl
 * appends the URL-encoded username, email, first name and last name, plus the pid and spid config
 * settings, to the create-account URL. getRequestBody sends the password as a form field.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.ServerUrls;
import com.elrovel.service.Command;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class CreateAccountCommand extends Command {

	public static final String ACTION = "action.CREATE_ACCOUNT";

	public static final String EXTRA_USERNAME = "username";

	public static final String EXTRA_PASSWORD = "password";

	public static final String EXTRA_EMAIL = "email";

	public static final String EXTRA_FIRSTNAME = "firstname";

	public static final String EXTRA_LASTNAME = "lastname";

	public CreateAccountCommand(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		ElrovelApplication application = ElrovelApplication
				.getApplication();
		// Every parameter below is appended with a leading ampersand, never a question mark, so
		// the URL from ServerUrls serves as the start of the query.
		StringBuilder sb = new StringBuilder(
				ServerUrls.getCreateAccountUrl(context));
		// Form encoding turns spaces into plus signs and escapes reserved characters, so "Ann Lee"
		// becomes "Ann+Lee". If encoding fails, the raw value is kept.
		String username = (String) getIntent().getExtras().get(
				EXTRA_USERNAME);
		if(username != null){
			try {
				username = URLEncoder.encode(username, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
		}
		String firstname = (String) getIntent().getExtras().get(
				EXTRA_FIRSTNAME);
		if(firstname != null){
			try {
				firstname = URLEncoder.encode(firstname, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
		}
		String lastname = (String) getIntent().getExtras().get(EXTRA_LASTNAME);
		if(lastname != null){
			try {
				lastname = URLEncoder.encode(lastname, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
		}
		String email = getIntent().getStringExtra(EXTRA_EMAIL);
		if(email != null){
			try {
				email = URLEncoder.encode(email, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// The password goes in the request body, so that no log, proxy or history keeps it.
		sb.append("&").append(EXTRA_USERNAME).append("=").append(username)
				.append("&").append(EXTRA_EMAIL).append("=")
				.append(email).append("&")
				.append(EXTRA_FIRSTNAME).append("=").append(firstname)
				.append("&").append(EXTRA_LASTNAME).append("=")
				.append(lastname).append("&").append("pid").append("=")
				.append(application.getConfig().getSetting("pid")).append("&")
				.append("spid").append("=")
				.append(application.getConfig().getSetting("spid"));

		// A missing extra is appended as the literal text null, because StringBuilder.append
		// writes a null String that way. The pid and spid values are read from the application
		// config at this point.
		return new URL(sb.toString());

	}

	@Override
	protected String getRequestMethod() {
		return "POST";
	}

	@Override
	protected RequestBody getRequestBody() {
		// FormBody sends the password as application/x-www-form-urlencoded, under the same
		// "password" key that the intent extra uses.
		return new FormBody.Builder().add(EXTRA_PASSWORD, getIntent().getStringExtra(EXTRA_PASSWORD)).build();
	}
}
