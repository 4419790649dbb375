/*
 * Loads name-to-value settings from the config.xml asset once, when constructed, and serves them
 * by name. The constructor opens the asset, hands it to ConfigParser to build a tag tree, then
 * copies the content of each setting tag that carries a name attribute into a map. A null context
 * or a failed read leaves the map empty, so every lookup then returns null.
 */
package com.elrovel.config;

import android.content.Context;
import android.util.Log;

import com.elrovel.xml.XmlAttribute;
import com.elrovel.xml.XmlTag;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

public class Config {

	public static boolean NEED_LOG = false;
	
	private final String CONFIG_FILE_NAME = "config.xml";
	private final String SETTING_TAG = "setting";
	private final String NAME_ATTRIBUTE = "name";
	private Map<String, String> settings = new HashMap<String, String>();
	
	
	/**
	 * Built once per Config with the default locale, medium date style and short time style.
	 */
	private DateFormat dateFormatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT);

	

    public Config(final Context context) {
    	if (null != context) {
    		Context applicationContext = context.getApplicationContext();
    		try {
    			InputStream stream = applicationContext.getAssets().open(CONFIG_FILE_NAME);
    			InputSource input = new InputSource(stream);
    			
    			ConfigParser configParser = new ConfigParser();
    			configParser.parse(input);
    			stream.close();
    			
    			XmlTag rootTag = configParser.getRootTag();
    			if (rootTag != null) {
    				List<XmlTag> tags = rootTag.tagsByName(SETTING_TAG);
    				if (tags != null && tags.size() > 0) {
    					for (XmlTag tag : tags) {
    						XmlAttribute nameAttribute = tag.attributeByName(NAME_ATTRIBUTE);
    						if (nameAttribute != null) {
    							// A repeated name overwrites the earlier value, so the last
    							// setting tag with that name wins.
    							settings.put(nameAttribute.getValue(), tag.getContent());
    						}
    					}
    				}
    			}
    		}
    		catch (IOException e)
    		{
				Log.e("SAX XML", "sax parse io error", e);
			}
            
    	}
    }
    
    public String getSetting(final String name) {
    	if (name == null) {
    		return null;
    	}
    	return settings.get(name);
    }

	public DateFormat getDateFormat() {
		return this.dateFormatter;
	}
}
