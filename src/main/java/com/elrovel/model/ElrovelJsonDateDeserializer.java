/*
 * Converts a JSON value into a java.util.Date for Jackson. It takes the current token's text and
 * passes it to the Date(String) constructor, which parses it by the Date.parse rules, then returns
 * that result.
 */
package com.elrovel.model;

import android.net.ParseException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class ElrovelJsonDateDeserializer extends JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        Date convertedDate = null;

        try {
            convertedDate = new Date(jp.getText());
        } catch (ParseException e) {
           throw new RuntimeException(e);
        }
        return convertedDate;
    }
}
