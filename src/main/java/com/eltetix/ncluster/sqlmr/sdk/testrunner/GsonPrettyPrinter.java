package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Prints objects as indented JSON with the naming policy and type adapters of a given Gson.
 */
public final class GsonPrettyPrinter {
    private final Gson gson_;

    public GsonPrettyPrinter(Gson gson) {
        gson_ = gson;
    }

    public String ppJson(Object object) {
        // Builds the tree with gson_ so its naming policy and adapters apply; the fresh Gson only
        // adds indentation.
        return new GsonBuilder().setPrettyPrinting().create().toJson(gson_.toJsonTree(object));
    }
}
