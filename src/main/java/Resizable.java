/**
 * Implemented by objects that can take a new width and height.
 */
public interface Resizable
{
	void setSize(int w, int h);
}
