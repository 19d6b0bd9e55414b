/**
 * Receives the confirm events of the menus; ListMenu hands itself, the event type and the chosen
 * row.
 */
public interface ClickListener
{
	void handleMenuEvent(Object menu, int type, int slot);
}
