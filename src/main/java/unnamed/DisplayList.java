package unnamed;

import javax.microedition.lcdui.Graphics;

/*------------------------------------------------------------------------
** Descrip.: Lista che contiene tutti gli elementi da disegnare
**------------------------------------------------------------------------*/
public final class DisplayList {
	
	/*------------------------------------------------------------------------
	** Descrip.: Quantita' di elementi nella lista
	**------------------------------------------------------------------------*/	
	private int size;
		
	/*------------------------------------------------------------------------
	** Descrip.: Vettore di elementi da disegnare
	**------------------------------------------------------------------------*/
	private Renderable[] items;

	/*------------------------------------------------------------------------
	** Descrip.: Punto di riferimento sullo schermo
	**------------------------------------------------------------------------*/
	private int originX;
	private int originY;

	/*------------------------------------------------------------------------
	** Descrip.: Costruttore
	**------------------------------------------------------------------------*/
	public DisplayList() { items = new Renderable[4]; }

	/*------------------------------------------------------------------------
	** Descrip.: Aggiunge un nuovo elemento alla lista
	** Input...: - vt: elemento da aggiungere
	**------------------------------------------------------------------------*/
	public final void add(final Renderable vt)
	{
		// Rimuove l'elemento se gia' presente
		removeItem(vt);
		// e lo inserisce in lista
		insertAt(vt, this.size);
	}

	/*------------------------------------------------------------------------
	** Descrip.: Inserimento di un elemento in lista
	** Input...: - vt:		elemento da inserire
	**			 - index:	indice della lista
	**------------------------------------------------------------------------*/
	public final void insert(final Renderable vt, final int index)
	{
		// Check sull'indice
		if (index < 0 || index > this.size) throw new IndexOutOfBoundsException();
		// Rimuove l'elemento
		removeItem(vt);
		// e lo aggiunge; la rimozione puo' aver ridotto la lista sotto l'indice
		insertAt(vt, Math.min(index, this.size));
	}

	/*------------------------------------------------------------------------
	** Descrip.: Rimozione di un elemento
	** Input...: - vt: elemento da rimuovere
	**------------------------------------------------------------------------*/
	public final void remove(final Renderable vt) { removeItem(vt); }

	/*------------------------------------------------------------------------
	** Descrip.: Disegno la lista a schermo
	** Input...: - x:	coordinata X del target
	**			 - y:	coordinata Y del target
	** Output..: - GameException per controllo interno
	**------------------------------------------------------------------------*/
	public final void paint(final Graphics g, final int x, final int y) throws GameException
	{
		// The translation places origin-relative coordinates at the target x,y. It is undone after
		// the loop so the caller's translation is restored.
		g.translate(x-this.originX,y-this.originY);
		// Items paint from the last index down to 0, so index 0 is drawn last and ends up on top.
		// add appends at the end, which puts new items behind the others.
		int size = this.size; Renderable element;
		// Disegna tutti gli elementi presenti in lista
		while(--size >= 0) { if((element = this.items[size]).visible) element.paint(g); }
		g.translate(-x+this.originX,-y+this.originY);
	}
	
	/*------------------------------------------------------------------------
	** Descrip.: Seleziona la posizione del riferimento originale
	** Input...: - x:	coordinata X del target
	**			 - y:	coordinata Y del target
	**------------------------------------------------------------------------*/
	public final void setOrigin(int x, int y)
	{
		this.originX = x;
		this.originY = y;
	}
	
	/*------------------------------------------------------------------------
	** Descrip.: Gestisce l'inserimento di un elemento alla lista
	** Input...: - elm:	elemento da inserire
	**			 - index: indice
	**------------------------------------------------------------------------*/
	private void insertAt(final Renderable elm, final int index)
	{
		// Capacity starts at 4 and grows by 4 when full. For example, inserting at index 1 into a
		// full list of 4 allocates 8 slots, copies items 0..3, then shifts 1..3 to 2..4 to free
		// slot 1.
		int size = this.size;            

		// Controllo della dimensione massima
		if(size == items.length) 
		{
			// Riallocazione del array per ridimenzionarlo
			final Renderable[] items = new Renderable[size + 4];
			// Copia gli elementi in lista
			System.arraycopy(this.items, 0, items, 0, size);
			// Mantengo gli elementi a partire dall'indice
			System.arraycopy(this.items, index, items,index + 1, size - index);
			// E riattribuisco quello nuovo
			this.items = items;
		}
		// Nel caso ci sono ancora spazi liberi skippa lo step precedente
		// e mantieni in lista gli elementi da l'indice
		else System.arraycopy(this.items, index, this.items, index + 1, size - index);
		// Riattribuisco l'elemento
		this.items[index]= elm;
		// Aumento la dimensione della lista
		this.size++;
	}

	/*------------------------------------------------------------------------
	** Descrip.: Rimuove un elemento dalla lista
	** Input...: - t: elemento da rimuovere
	**------------------------------------------------------------------------*/
	private void removeItem(final Renderable t) 
	{
		// add, insert and remove all come through here, so all three reject null.
		if(t == null) throw new NullPointerException();

		// The scan runs backward because removeAt shifts later items left, and those items have
		// already been checked. Every occurrence is removed.
		int size = this.size;

		// Per tutti gli elementi presenti
		while (--size >= 0)
			// Se lo trova lo rimuove dalla lista
			if (this.items[size] == t) removeAt(size);	
	}

	/*------------------------------------------------------------------------
	** Descrip.: Rimozione di un elemento
	** Input...: - num: indice dell'elemento
	**------------------------------------------------------------------------*/
	private void removeAt(final int num) 
	{
		// The tail is shifted left by one and the freed last slot is nulled, so the array holds no
		// stale reference.
		System.arraycopy(this.items, num + 1, this.items, num, this.size - num - 1);
		this.items[--this.size]= null;
	}
}
