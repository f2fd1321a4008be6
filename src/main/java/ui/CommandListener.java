package ui;

/**
 * Receives what a menu panel reports: type 1 confirm, 2 to 5 a move toward the first to fourth
 * neighbour; id is the current widget's id and param its item id.
 */
public interface CommandListener
{
	void onAction(int type, int id, int param);
}
