package com.jaltatia.weblm;

import java.util.ListResourceBundle;

/**
 * Default table the pages consult when a key is in neither the WebLMUI nor
 * the WebLMError bundle. The page texts themselves live in those bundles.
 */
public class WebLMUIResourceBundle extends ListResourceBundle {

	protected Object[][] getContents() {
		// The table is empty, so every lookup here ends in MissingResourceException unless a
		// parent bundle supplies the key.
		return new Object[0][0];
	}
}
