package com.jaltatia.weblm.product;

import java.util.ArrayList;
import java.util.Iterator;

public class LicenseInfo {

    private String name = null;

    private String path = null;

    private String version;

    private ArrayList features;

    /**
     * Get the name of a license file.
     */

    public String getName() {
        return name;
    }

    /**
     * Get the path of a license file.
     */

    public String getPath() {
        return path;
    }

    /**
     * Get the list of Features. May be empty.
     */

    public ArrayList getFeatures() {
        // This is the live list, so changes made by the caller alter this license.
        return features;
    }

    /**
     * Find a feature by its feature id. The id must match exactly.
     * 
     * @return the LicenseFeature matched, or null
     */

    public LicenseFeature findFeature(String name) {

        // Some protection against bad arguments
        if (name == null) {
            return null;
        }
        if (features == null) {
            return null;
        }

        // Walk the list, checking for a match
        LicenseFeature match = null;
        Iterator iterator = features.iterator();
        while (iterator.hasNext()) {
            LicenseFeature feature = (LicenseFeature) iterator.next();
            // The first feature added with this id wins, and later duplicates are never returned.
            if (feature.getFeatureId().equals(name)) {
                match = feature;
                break;
            }
        }

        return match;
    }

    public void addFeature(LicenseFeature feature) {
        features.add(feature);
    }

    public boolean equals(Object other) {

        boolean valid = false;
        String otherName;

        LicenseInfo second = (LicenseInfo) other;
        otherName = second.getName();

        // Equality rests on name alone; path, version and features are ignored.
        valid = name.equals(otherName);
        return valid;
    }

    public LicenseInfo(String name, String path, String version) {
        this.name = name;
        this.path = path;
        this.version = version;

        features = new ArrayList();
    }

    /**
     * @return Returns the version.
     */
    public long getVersion() {
        // Throws NumberFormatException when version is null or not a base-10 int; "12" yields 12L,
        // so the range is that of int despite the long return.
        long v = Integer.parseInt(version);
        return v;
    }
}
