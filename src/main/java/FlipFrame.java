/**
 * Reads records of ten line segments from a numbered binary file and wraps each record with its
 * id, size and kind. loadFlipGroups does the reading and passes each result to the seven-argument
 * constructor. isValid depends only on kind, and isFlipped only on whether the flag equals 1.
 */
public final class FlipFrame
{
	public int groupId;
	public int groupSize;
	public InputEvent[] points;
	public int extra;
	public boolean isFlipped;
	public int kind;
	public boolean isValid;

	public FlipFrame(int groupId, int size, InputEvent[] points, int extra, int flipFlag, int unused, int kind)
	{
		this.groupId = groupId;
		this.groupSize = size;
		this.points = points;
		this.extra = extra;
		this.isFlipped = flipFlag == 1;
		this.kind = kind;
		// Only kinds 0 and 2 are valid, so a kind byte of 1 marks the frame invalid.
		if (this.kind != 0 && this.kind != 2)
		{
			this.isValid = false;
		} else
		{
			this.isValid = true;
		}
	}

	public FlipFrame()
	{
	}

	public final FlipFrame[] loadFlipGroups(int groupIndex)
	{
		GameUtil.open(new StringBuffer().append("flip").append(groupIndex).append(".bin").toString());
		int count;
		FlipFrame[] frames = new FlipFrame[count = GameUtil.readUnsignedByte()];
		for (int frameIndex = 0; frameIndex < count; frameIndex++)
		{
			int groupId = GameUtil.readInt();
			int groupSize = GameUtil.readInt();
			int kind = GameUtil.readUnsignedByte();
			InputEvent[] events = new InputEvent[10];
			for (int eventIndex = 0; eventIndex < 10; eventIndex++)
			{
				events[eventIndex] = new InputEvent();
				// Each short moves into the upper 16 bits, so a stored 3 becomes 196608.
				events[eventIndex].x1 = GameUtil.readShort() << 16;
				events[eventIndex].y1 = GameUtil.readShort() << 16;
				events[eventIndex].x2 = GameUtil.readShort() << 16;
				events[eventIndex].y2 = GameUtil.readShort() << 16;
				events[eventIndex].dirX = GameUtil.readInt();
				events[eventIndex].dirY = GameUtil.readInt();
				// Uses the start point and direction read just above, so those reads must come
				// first.
				events[eventIndex].data = GameUtil.multiply(events[eventIndex].x1, events[eventIndex].dirX) + GameUtil.multiply(events[eventIndex].y1, events[eventIndex].dirY);
				events[eventIndex].type = 0;
			}
			frames[frameIndex] = new FlipFrame(groupId, groupSize, events, 0, 0, 0, kind);
			// Four trailing bytes per record are read and discarded so that the next record starts
			// in the right place.
			GameUtil.readUnsignedByte();
			GameUtil.readUnsignedByte();
			GameUtil.readUnsignedByte();
			GameUtil.readUnsignedByte();
		}
		GameUtil.close();
		return frames;
	}
}
