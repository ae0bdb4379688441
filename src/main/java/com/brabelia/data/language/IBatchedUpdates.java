package com.brabelia.data.language;

/**
 * A batch of updates in the connector language.
 */
public interface IBatchedUpdates extends ICommand {

}
