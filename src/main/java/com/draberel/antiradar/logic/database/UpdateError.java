/*
 * Lists the reasons a database load or update step can fail, each tied to an Android string
 * resource for its user-facing message; PARSE_ERROR and INPUT_STREAM_ERROR share one string.
 */
package com.draberel.antiradar.logic.database;

import com.draberel.antiradar.R;

public enum UpdateError {
    NO_UPDATES(R.string.no_db_updates),
    FAILED_UPDATE(R.string.failed_db_update),
    ZERO_DANGERS_COUNT(R.string.dangers_missing),
    PARSE_ERROR(R.string.parse_db_error),
    INPUT_STREAM_ERROR(R.string.parse_db_error),
    NO_REGION(R.string.no_region_error),
    OUTPUT_STREAM_ERROR(R.string.output_stream_error);

    private final int descriptionResId;

    UpdateError(int descriptionResId) {
        this.descriptionResId = descriptionResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }
}
