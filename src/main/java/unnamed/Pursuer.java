/*
 * Runs a grid-based enemy that stays around a home cell, detects the player by range, and walks
 * toward it over paths from a PathFinder. updatePath is the per-tick driver: it first steers
 * linked targets, then tests engagement on the player's cell, then plans movement according to
 * state. pathNodes is used as a stack whose last element is the next step; moveTarget, retryTime
 * and lastPathTime carry the plan between ticks. link moves state 0 to 1 and collects targets, and
 * reset returns to state 0 at the home cell.
 */
package unnamed;

import java.util.Vector;

/**
 * Actor tied to a home cell (cellX, cellY) that wanders around it and goes after player once
 * detected; state 3 stops all updates.
 */
public final class Pursuer extends Actor
{
	public short cellX, cellY;
	public int sightRange, chaseRange, patrolRange;
	public boolean pursuing;
	public PathFinder pathFinder;
	public Inventory player;
	public int index;
	public Vector targets;
	public short[] params;
	/**
	 * Reads the home cell back from position after setPosition, so the home is the spawn cell; the
	 * closing updatePath call runs with no targets.
	 */
	public Pursuer(int id, int x, int y, GameEvent e, PathFinder pf, Inventory player, short[] params) throws GameException
	{
		super(e.typeId, 0, e.level);
		super.setPosition(x, y);
		this.sightRange = e.sightRange;
		this.chaseRange = e.chaseRange;
		this.patrolRange = e.patrolRange;
		this.cellX = this.position.col;
		this.cellY = this.position.row;
		this.pathFinder = pf;
		this.player = player;
		this.params = params;
		this.index = id;
		this.speed = e.speed;
		this.updatePath();
	}
	public final boolean isMob()
	{
		return true;
	}
	public long repathDelay = 300, lastPathTime;
	public Vector pathNodes = new Vector();
	public final void engageAt(short x, short y) throws GameException
	{
		// Does nothing while player or this pursuer is in state 3, or player.stats[2] is below -100.
		if (this.player.state != 3 && this.state != 3 && this.player.stats[2] >= -100)
		{
			// Fires only when standing exactly on (x, y). The flag is 1 when player has already
			// reached its own move target.
			if (this.position.col == x && this.position.row == y)
			{
				// Ties both sides together, then sends message type 4 carrying this pursuer's cell
				// and its index.
				Actor.notifyTarget(this, this.player);
				this.player.target = this;
				Message msg = new Message((byte) 4);
				msg.x = this.position.col;
				msg.y = this.position.row;
				msg.value = this.index;
				if (this.player.moveTarget.col == this.player.position.col && this.player.moveTarget.row == this.player.position.row)
					msg.flag = 1;
				else
					msg.flag = 0;
				Network.send(msg);
			}
		}
	}
	public final void updatePath() throws GameException
	{
		if (this.state == 3)
			return;
		if (this.targets != null)
			this.updateTargets();
		this.engageAt(this.player.position.col, this.player.position.row);
		if (this.state == 2)
			return;
		if (this.state == 0)
		{
			// Distance is measured from the home cell, not the current cell, so detection stays
			// anchored while the pursuer moves.
			int dist = this.distanceSqTo(this.player);
			// Once pursuing, chaseRange replaces sightRange, so leaving detection takes a different
			// range than entering it.
			int range = this.pursuing ? this.chaseRange : this.sightRange;
			boolean detected = dist <= range * range;
			// A player two or more ranks above this pursuer is never detected.
			if (this.player.level >= this.level + 2)
				detected = false;
			boolean newDetection = detected && this.pursuing == false;
			// The stored path is followed while the player is not newly detected. Reaching
			// moveTarget pops the last node and the new last node becomes the next step; with one
			// node or none left, control falls through to re-plan.
			if (newDetection == false && this.pathNodes.size() > 0)
			{
				if (this.moveTarget.col == this.position.col && this.moveTarget.row == this.position.row)
					this.pathNodes.removeElementAt(this.pathNodes.size() - 1);
				if (this.pathNodes.size() > 0)
				{
					TilePos last = (TilePos) this.pathNodes.lastElement();
					this.moveTarget.col = last.col;
					this.moveTarget.row = last.row;
					if (this.pathNodes.size() > 1)
						return;
				}
			}
			long now = BaseScreen.currentTime;
			if (detected)
			{
				if (this.retryTime < now)
				{
					this.pursuing = true;
					this.pathNodes.removeAllElements();
					// The search bound is twice the active range; on failure, detection is not
					// retried until 2000 time units later.
					boolean found = this.pathFinder.findPath(this.position.col, this.position.row, this.player.position.col, this.player.position.row, 2 * range, this.pathNodes);
					if (found == false)
						this.retryTime = now + 2000;
				}
				else
					return;
			}
			else if (this.lastPathTime + this.repathDelay <= now)
			{
				this.pursuing = false;
				if (this.moveTarget.col == this.position.col && this.moveTarget.row == this.position.row)
				{
					if (this.lastPathTime + this.repathDelay < now)
					{
						// wander to a random walkable cell within sight range of the home cell
						short nx = (short) (this.cellX + SpriteRandom.randomBelow(2 * this.sightRange + 1) - this.sightRange);
						short ny = (short) (this.cellY + SpriteRandom.randomBelow(2 * this.sightRange + 1) - this.sightRange);
						int dist2 = (this.cellX - nx) * (this.cellX - nx) + (this.cellY - ny) * (this.cellY - ny);
						if (dist2 <= this.sightRange * this.sightRange)
						{
							if (PathFinder.isWalkable(nx, ny))
								this.pathFinder.findPath(this.position.col, this.position.row, nx, ny, 2 * this.chaseRange, this.pathNodes);
						}
					}
					return;
				}
				this.lastPathTime = now;
			}
			else
				return;
			return;
		}
		if (this.state == 1)
		{
			if (this.targets == null)
				return;
			Actor chasing = (Actor) this.targets.elementAt(0);
			this.moveTarget.col = chasing.position.col;
			this.moveTarget.row = chasing.position.row;
			if (this.moveTarget.col == this.position.col && this.moveTarget.row == this.position.row)
				Actor.notifyTarget(this, chasing);
		}
	}
	/**
	 * For each live target, those outside chaseRange of home are sent to the walkable in-range
	 * cell nearest them; those inside are drawn to this pursuer.
	 */
	private final void updateTargets() throws GameException
	{
		for (int t = 0; t < this.targets.size(); t++)
		{
			Actor actor = (Actor) this.targets.elementAt(t);
			if (actor.state != 2 && actor.state != 3)
			{
				int dist = this.distanceSqTo(actor);
				if (dist > this.chaseRange * this.chaseRange)
				{
					int bestDist = 10000;
					// The upper bounds are exclusive, so the last column and row of the square are
					// never scanned. Because bestDist starts at 10000, a candidate only wins if it
					// lies closer than 100 cells to the actor; if none is found, the actor's
					// moveTarget is left unchanged.
					for (int gx = this.cellX - this.chaseRange; gx < this.cellX + this.chaseRange; gx++)
						for (int gy = this.cellY - this.chaseRange; gy < this.cellY + this.chaseRange; gy++)
						{
							int distFromCenter = (this.cellX - gx) * (this.cellX - gx) + (this.cellY - gy) * (this.cellY - gy);
							if (distFromCenter <= this.chaseRange * this.chaseRange)
							{
								if (PathFinder.isWalkable((short) gx, (short) gy))
								{
									int dist2 = (gx - actor.position.col) * (gx - actor.position.col) + (gy - actor.position.row) * (gy - actor.position.row);
									if (dist2 < bestDist)
									{
										bestDist = dist2;
										actor.moveTarget.col = (short) gx;
										actor.moveTarget.row = (short) gy;
									}
								}
							}
						}
				}
				else
				{
					// Only the first target, while it has a nonzero facing and this pursuer is not
					// in state 2, holds its own cell; every other target is sent to this pursuer's
					// cell.
					if (actor.dir != 0 && this.state != 2 && t <= 0)
					{
						actor.moveTarget.col = actor.position.col;
						actor.moveTarget.row = actor.position.row;
					}
					else
					{
						actor.moveTarget.col = this.position.col;
						actor.moveTarget.row = this.position.row;
					}
					if (actor.position.col == this.position.col && actor.position.row == this.position.row)
						Actor.notifyTarget(this, actor);
				}
			}
		}
	}
	/**
	 * Example: home (10,10) and other at (13,14) give 9+16=25, which counts as within a range of
	 * 5.
	 */
	private int distanceSqTo(Actor other)
	{
		return (this.cellX - other.position.col) * (this.cellX - other.position.col) + (this.cellY - other.position.row) * (this.cellY - other.position.row);
	}
	public final void setHomeCell(short x, short y)
	{
		this.cellX = x;
		this.cellY = y;
	}
	/**
	 * Adding a target already in the list changes nothing. A target closer in world coordinates
	 * than every existing one takes its facing and move time from parms.
	 */
	public final void link(Actor actor, long parms) throws GameException
	{
		if (this.targets == null)
			this.targets = new Vector();
		// Example: parms 0x0000010000030000 gives facing 3 and move time 0x100 = 256.
		if (this.state == 0)
		{
			this.state = 1;
			// bits 16-23 hold the facing, bits 32-55 the move time
			this.dir = (byte) ((parms >> 16) & 0xFF);
			this.moveTime = (int) ((parms >> 32) & 0xFFFFFF);
			this.targets.addElement(actor);
		}
		else if (this.state == 3)
			return;
		else if (this.state == 1)
		{
			if (this.targets.contains(actor) == false)
			{
				// Here the distance is in pixels from the current pixel position, unlike the
				// cell-based checks above.
				int best = 10000;
				for (int t = 0; t < this.targets.size(); t++)
				{
					Actor target = (Actor) this.targets.elementAt(t);
					int dist2 = (target.pixelX - this.pixelX) * (target.pixelX - this.pixelX) + (target.pixelY - this.pixelY) * (target.pixelY - this.pixelY);
					if (dist2 < best)
						best = dist2;
				}
				int dist = (actor.pixelX - this.pixelX) * (actor.pixelX - this.pixelX) + (actor.pixelY - this.pixelY) * (actor.pixelY - this.pixelY);
				if (dist < best)
				{
					this.dir = (byte) ((parms >> 16) & 0xFF);
					this.moveTime = (int) ((parms >> 32) & 0xFFFFFF);
				}
				this.targets.addElement(actor);
			}
		}
		if (this.position.col == actor.position.col && this.position.row == actor.position.row)
			Actor.notifyTarget(this, actor);
	}
	/**
	 * Drops every target, sets moveTime to -1 and state to 0, and places the actor at cell*16+8.
	 * For example, home (3,2) gives (56,40).
	 */
	public final void reset() throws GameException
	{
		this.state = 0;
		this.moveTime = -1;
		this.targets = null;
		this.setAnimation((byte) 1);
		this.visible = true;
		this.setPosition(this.cellX * 16 + 8, this.cellY * 16 + 8);
	}
	/**
	 * Compared with BaseScreen.currentTime; while it lies in the future, a detected player is not
	 * pathed to again.
	 */
	public long retryTime;
}
