/*
 * Product subtype that adds nothing of its own; ProductList tallies its instances in
 * segmentedCount.
 */
package com.jaltatia.weblm.product;

import java.io.File;

public class SegmentedProduct extends Product
{
    public SegmentedProduct(String version, String sid, long id, String name, File file,
            String vendor)
    {
        super(version, sid, id, name, file, vendor);
    }
}
