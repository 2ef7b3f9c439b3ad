package unnamed;

/*------------------------------------------------------------------------
** Descrip.: Struttura posizione riferito alla mappa
**------------------------------------------------------------------------*/
public final class TilePos 
{	
	/**
	 * Tiles are 16 pixels square, and centerX/centerY return the tile's middle pixel. For example,
	 * col 2 gives 2*16+8 = 40.
	 */
	public short col;		// Colonna
	public short row;		// Riga
	// Path search node data (PathFinder): cost so far, cost plus distance left, previous node
	public int cost, heuristic;
	public TilePos parent;

	/*------------------------------------------------------------------------
	** Descrip.: Compara 2 posizioni
	** Input...: - a:	posizioni 1
	**			 - b:	posizioni 2
	** Output..: - TRUE se sono uguali, FALSE altrimenti
	**------------------------------------------------------------------------*/	
	public final static boolean sameTile(final TilePos a, final TilePos b) 
	{ return (a.col == b.col && a.row == b.row); }
	
	/*------------------------------------------------------------------------
	** Descrip.: Verifica che 2 posizioni siano adiacenti
	** Input...: - a:	posizioni 1
	**			 - b:	posizioni 2
	** Output..: - TRUE se sono adiacenti, FALSE altrimenti
	**------------------------------------------------------------------------*/	
	public final static boolean isAdjacent(final TilePos a, final TilePos b) 
	{
		// Adjacency counts only the four side neighbours. The same tile and diagonal tiles return
		// false: (3,4) is adjacent to (3,5) but not to (4,5).
		if(a.col == b.col) 
		{
			if(a.row == b.row + 1) return true;
			if(a.row == b.row - 1) return true;
		}
		else if(a.row == b.row) 
		{
			if(a.col == b.col + 1) return true;
			if(a.col == b.col - 1) return true; 
		}
		
		return false;
	}
	
	/*------------------------------------------------------------------------
	** Descrip.: Ottiene la coordinata pixel X del centro
	** Output..: - Valore in pixel
	**------------------------------------------------------------------------*/	
	public final int centerX()
	{ return col * 16 + 8; }

	/*------------------------------------------------------------------------
	** Descrip.: Ottiene la coordinata pixel Y del centro
	** Output..: - Valore in pixel
	**------------------------------------------------------------------------*/	
	public final int centerY()
	{ return row * 16 + 8; }
	
	/**
	 * The empty constructor leaves col and row at 0.
	 */
	public TilePos() { }
	public TilePos(short col, short row)
	{
		this.col = col;
		this.row = row;
	}
}
