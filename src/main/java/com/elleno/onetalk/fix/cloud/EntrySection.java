/*
 * List item for the sectioned entry adapter: the flag-and-text constructor makes a header row, and
 * the other wraps one cloud entry as a content row.
 */
package com.elleno.onetalk.fix.cloud;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.elleno.onetalk.data.CloudEntryInfo;

public class EntrySection extends SectionEntity<CloudEntryInfo> {
    private static final long serialVersionUID = -1949443966209072210L;

    public EntrySection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public EntrySection(CloudEntryInfo cloudEntryInfo) {
        super(cloudEntryInfo);
    }
}
