package com.brabelia.data.language;

/**
 * A query in the connector language.
 */
public interface IQuery extends ICommand {

}
