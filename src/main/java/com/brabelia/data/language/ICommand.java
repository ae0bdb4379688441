package com.brabelia.data.language;

/**
 * A command in the connector language.
 */
public interface ICommand {

}
