package unnamed;

import java.util.Vector;

/*------------------------------------------------------------------------
** Descrip.: Scia
**------------------------------------------------------------------------*/
public final class Trail extends Actor
{
	public Actor	target;
	public Vector	points;
	public byte		slot;
	public byte		lane;
	
	public Trail(int col,int row,GameEvent event) throws GameException
	{
		super(event.typeId, event.flags, event.level);
		super.setPosition(col, row);
		points = new Vector();
		// The first point is the actor's own position object. Index 0 is always the tail.
		points.addElement(super.position);
		
		slot  = event.slot;
		lane  = event.lane;
		range = event.range;
	}
	
	/*------------------------------------------------------------------------
	** Descrip.: Aggiunge un nuovo punto alla lista
	** Input...: - col:	colonna del punto
	**			 - row:	riga del punto
	**------------------------------------------------------------------------*/
	public final void moveTo(final short col, final short row, final PathFinder map)
	{
		// Points are added only in state 0; link moves the trail to state 1.
		if(state != 0) return;

		final TilePos newPoint = new TilePos(col, row);
		boolean same = false, adjacent = false;
		// The scan stops at the first point equal or side-adjacent to the new one and cuts
		// everything after it, which removes loops. For A,B,C,D with new E next to B, the list
		// becomes A,B,E. An equal point is not added again, and a point matching nothing is
		// appended.
		int oldPoint, pointsSize = points.size();

		// Ottiene la posizione
		for(oldPoint = 0; oldPoint < pointsSize; oldPoint++)
		{
			TilePos pos = (TilePos)points.elementAt(oldPoint);
			if(TilePos.sameTile(pos, newPoint)) { same = true; break; }
			if(TilePos.isAdjacent(pos, newPoint)) { adjacent = true; break; }
		}

		// Se e' uguale o se e' adiacente allora setta la grandezza del vettore
		if ((same) || (adjacent)) points.setSize(oldPoint + 1);
		// Se non e' uguale aggiunge il punto
		if (!same) points.addElement(newPoint);

		// Aggiorna l'elemento di testa
		updateHead();
	}

	/*------------------------------------------------------------------------
	** Descrip.: Aggiorna l'elemento di testa
	**------------------------------------------------------------------------*/
	private final void updateHead()
	{
		// The head is the point after the tail, or the tail itself when it is the only point.
		if(points.size() > 1) moveTarget = (TilePos)points.elementAt(1);
		else moveTarget = (TilePos)points.firstElement();
	}
	
	/*------------------------------------------------------------------------
	** Descrip.: Reaching the head makes it the new tail
	**------------------------------------------------------------------------*/
	protected final void arrive()
	{ super.arrive(); dropTail(); }

	/*------------------------------------------------------------------------
	** Descrip.: Rimuove il primo punto dalla lista
	**------------------------------------------------------------------------*/
	public final void dropTail()
	{ if(points.size() > 1) points.removeElementAt(0); updateHead();}

	/*------------------------------------------------------------------------
	** Descrip.: Aggancio al target
	** Input...: - actor:	attore
	**			 - token:	valori impacchettati (fase e durata)
	**------------------------------------------------------------------------*/
	public final void link(Actor actor, final long token) throws GameException
	{
		// Attaching works only from state 0 or 1; attaching again in state 1 replaces the target.
		if (state != 0 && state != 1) return;
		
		state		= 1;
		// token packs dir in bits 16 to 23 and moveTime in bits 32 to 55. For example,
		// (500L<<32)|(3L<<16) gives dir 3 and moveTime 500.
		dir		=(byte)((token >> 16) & 0xFF);
		moveTime	=(int)((token >> 32) & 0xFFFFFF);
		this.target	= actor;
		
		// Se e' la quella stessa coordinata allora lega uno all'altro
		if (super.position.col == this.target.position.col && super.position.row == this.target.position.row) Actor.notifyTarget(this, this.target);
	}
};
