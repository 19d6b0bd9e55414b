/**
 * One script variable: declared by the script command '7', changed by '8' and '[', tested by '9',
 * and written into the save in declaration order.
 */
public class StatEntry
{
	public String name;
	public int value;
}
