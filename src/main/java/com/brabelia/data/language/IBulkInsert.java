package com.brabelia.data.language;

/**
 * A bulk insert in the connector language.
 */
public interface IBulkInsert extends ICommand {

}
