package com.brabelia.data.language;

/**
 * A stored procedure call in the connector language.
 */
public interface IProcedure extends ICommand {

}
