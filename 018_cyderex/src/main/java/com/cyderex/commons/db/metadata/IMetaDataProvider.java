/*
 * One call builds the whole model: the provider reads the JDBC metadata it is given, with the
 * property map passed along, and returns the filled database.
 */
package com.cyderex.commons.db.metadata;

import java.sql.DatabaseMetaData;
import java.util.Map;

/**
 * Reads the metadata of a database kind into an {@link IDatabase} model; the class is named by the
 * "metaDataProviderClass" parameter of {@link MetaDataRetriever}.
 */
public interface IMetaDataProvider {

	IDatabase getDatabase(DatabaseMetaData metaData, Map props);
}
