/**
 * One wall or contact record: a segment in 16.16 world units, its unit normal, the line's offset
 * (normal . end point) and the event that a contact raises (0 for none).
 */
public final class InputEvent
{
	/**
	 * In 16.16 units, 65536 stands for one whole world unit.
	 */
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public int dirX;
	public int dirY;
	public int data;
	public int type;
}
