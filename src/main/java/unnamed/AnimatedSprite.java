package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite that cycles through sequence frames each update tick.
 * Extends Renderable - painting logic encapsulated in paint(Graphics).
 */
public class AnimatedSprite extends Renderable
{	
	/** Whether a sequence is played rather than a static frame. */
	private boolean animated = false;
	/**
	 * Sequence and static frame are exclusive; -1 marks the unused one.
	 */
	public int sequenceId = -1;
	private int staticFrame = -1;
	/** Current animation frame index within the sequence. */
	public int frameIndex = 0;	    
	/** Flip flag passed to the draw calls. */	
	public boolean flipped = false;
	public boolean looping = true;	
	public AnimatedSprite(){}
	public AnimatedSprite(int seqId)
	{
		setSequence(seqId);
	}
	public final void setDirectionSequence(int actorType, int direction)
	{
		setSequence(ResourceLoader.getAnimGroupValue(actorType, direction));
	}
	/**
	 * Always restarts at frame 0, even when given the current sequence.
	 */
	public final void setSequence(int seqId)
	{
		sequenceId = seqId;
		staticFrame = -1;
		frameIndex = 0;
		animated = true;
	}	
	public final void setStaticFrame(int frame)
	{
		staticFrame = frame;
		sequenceId = -1;
		animated = false;
	}
	public void paint(Graphics g) throws GameException
	{
		if (!visible)
			return;
		if (animated)
		{
			if (sequenceId != -1)
			{
				int[] entry = ResourceLoader.getAnimSequenceEntry(sequenceId, frameIndex);
				ResourceLoader.drawSequence(g, entry, flipped, posX, posY);				
			}
		}
		else
		{
		    ResourceLoader.drawImageFlag(g, staticFrame, posX, posY, flipped);
		}
	}	
	/**
	 * Static frames never advance. A non-looping sequence stays on its last frame.
	 */
	public final void nextFrame()
	{
		if (animated && sequenceId != -1)
		{
			frameIndex++;
			if (frameIndex >= ResourceLoader.getAnimFrameCount(sequenceId))
			{
				if (looping)
					frameIndex = 0;
				else
					frameIndex--;
			}
		}
	}
	public final int getFrameCount()
	{
		if (animated && sequenceId != -1)
			return ResourceLoader.getAnimFrameCount(sequenceId);
		return 1;
	}
	/**
	 * A static frame counts as a one-frame sequence, so it always reports being on its last frame.
	 */
	public final boolean isLastFrame()
	{
		if (animated && sequenceId != -1)
			return frameIndex == ResourceLoader.getAnimFrameCount(sequenceId) - 1;
		return true;
	}	
}
